package com.bradania.discovery

/**
 * Canonical comparison forms:
 * - DOI: trimmed, unwrapped of [DOI_PREFIXES], lowercased; it must start with
 *   `10.` and have something after its first `/`.
 * - arXiv ID: lowercased, version suffix removed.
 * - OpenAlex ID: trimmed, its last non-empty segment, uppercased.
 * - Title: folded, runs of letters and numbers joined by single spaces.
 */
object FollowUpIdentity {
    private const val ARXIV_DOI_PREFIX = "10.48550/arxiv."

    /** The shortest title key, in graphemes, that [versionKey] accepts. */
    const val MINIMUM_TITLE_KEY_LENGTH = 16

    // Wrappers stripped from the front of a DOI, matched against its lowercased form.
    private val DOI_PREFIXES =
        listOf(
            "https://doi.org/",
            "http://doi.org/",
            "https://dx.doi.org/",
            "",
            "",
        )
    private val ARXIV_LINK = Regex("")
    private val VERSION = Regex("")

    fun doi(raw: String?): String? {
        if (raw == null) return null
        var text = raw.trimmingWhitespacesAndNewlines().ifEmpty { return null }
        for (prefix in DOI_PREFIXES) if (text.lowercase().startsWith(prefix)) text = text.substring(prefix.length)
        text = text.trimmingWhitespaces()
        val lowered = text.lowercase()
        val slash = lowered.indexOf('/')
        return if (lowered.startsWith("10.") && slash >= 0 && slash + 1 < lowered.length)
            lowered else null
    }

    /** The DOI of an arXiv work, from its ID without version; `null` if no ID is left. */
    fun arxivDOI(arxiv: String): String? = "$ARXIV_DOI_PREFIX${withoutVersion(arxiv.trimmingWhitespacesAndNewlines().lowercase()).ifEmpty { return null }}"

    /**
     * The arXiv ID in an arXiv DOI, or else in an arXiv link, without version;
     * `null` for anything else.
     */
    fun arxivID(inURLOrDOI: String?): String? {
        inURLOrDOI ?: return null
        val lowered = inURLOrDOI.lowercase()
        doi(lowered)?.takeIf { it.startsWith(ARXIV_DOI_PREFIX) }?.let {
            return it.substring(ARXIV_DOI_PREFIX.length)
        }
        // What follows the link's first two segments, without its version.
        val link = ARXIV_LINK.find(lowered) ?: return null
        return withoutVersion(link.value.split("/").drop(2).joinToString("/"))
    }

    private fun withoutVersion(id: String): String = VERSION.replace(id, "")

    fun openAlexID(raw: String): String {
        val trimmed = raw.trimmingWhitespacesAndNewlines()
        return (trimmed.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: trimmed).uppercase()
    }

    /**
     * A normalized title: folded, then its runs of letters and numbers joined
     * by single spaces; `null` if there are none.
     */
    fun titleKey(title: String?): String? {
        title ?: return null
        val runs = ArrayList<String>()
        val current = StringBuilder()
        for (cluster in Graphemes.clusters(SwiftFolding.fold(title))) {
            val codePoint = cluster.codePointAt(0)
            if (Character.isAlphabetic(codePoint) || isNumber(codePoint)) {
                current.append(cluster)
            } else if (current.isNotEmpty()) {
                runs.add(current.toString()); current.setLength(0)
            }
        }
        if (current.isNotEmpty()) runs.add(current.toString())
        return runs.joinToString(" ").takeIf { it.isNotEmpty() }
    }

    private fun isNumber(codePoint: Int): Boolean {
        val type = Character.getType(codePoint)
        return type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
            type == Character.LETTER_NUMBER.toInt() ||
            type == Character.OTHER_NUMBER.toInt()
    }

    /**
     * An author's family name, folded like a title: what precedes the first
     * comma, or else the last word.
     */
    fun familyName(name: String?): String? {
        name ?: return null
        val name = name.trimmingWhitespacesAndNewlines().ifEmpty { return null }
        val family = name.indexOf(',').let {
            if (it >= 0) name.substring(0, it) else name.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: name
        }
        return titleKey(family)
    }

    /**
     * Title key and first author's family name, or `null` when either is
     * missing or the title key is shorter than [MINIMUM_TITLE_KEY_LENGTH].
     */
    fun versionKey(title: String?, firstAuthor: String?): String? {
        val title = titleKey(title) ?: return null
        if (Graphemes.count(title) < MINIMUM_TITLE_KEY_LENGTH) return null
        val author = familyName(firstAuthor) ?: return null
        return "$title|$author"
    }

    val PREPRINT_DOI_PREFIXES =
        listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )

    fun isPreprintDOI(doi: String): Boolean = PREPRINT_DOI_PREFIXES.any { doi.startsWith(it) }
}
