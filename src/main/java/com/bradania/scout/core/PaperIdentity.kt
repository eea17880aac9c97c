package com.bradania.scout.core

/**
 * Canonicalizes a paper's persistent external identities so they are comparable:
 *
 * - DOI → lowercase, any `https://doi.org/` (or `doi:`, `dx.doi.org`) prefix stripped,
 *   whitespace trimmed. A string that is not an `10.`-prefixed DOI is rejected.
 * - arXiv ID → the bare lowercase id (with a leading `arxiv:` stripped and a trailing version
 *   suffix `v\d+` removed), so `arXiv:1706.03762v5`, `arxiv:1706.03762` and `1706.03762v1`
 *   all map to the same `1706.03762`.
 *
 * A paper whose DOI is `10.48550/arxiv.<id>` is treated as the same identity as the arXiv
 * record `<id>`. [arxivIdInDoi] / [arxivDoi] expose the conversion both ways.
 *
 * Pure and total: blank or unrecognized input yields null.
 */
object PaperIdentity {

    private val DOI_PREFIXES = listOf(
        "https://doi.org/",
        "http://doi.org/",
        "https://dx.doi.org/",
        "http://dx.doi.org/",
        "doi:",
    )
    private val VERSION = Regex("v\\d+$")

    /**
     * This is lowercase, matching what [doi] returns, so [arxivIdInDoi] only recognizes canonical
     * input.
     */
    private const val ARXIV_DOI_PREFIX = "10.48550/arxiv."

    /** Canonical DOI, or null if [raw] is blank or not a `10.`-rooted DOI. See the class doc. */
    fun doi(raw: String?): String? {
        val trimmed = raw?.trimWhite() ?: return null
        if (trimmed.isEmpty()) return null
        var doi = trimmed
        for (prefix in DOI_PREFIXES) {
            if (doi.lowercase().startsWith(prefix)) doi = doi.drop(prefix.length)
        }
        val canonical = doi.trimSpaces().lowercase()
        if (!canonical.startsWith("10.")) return null
        val rest = canonical.indexOf('/').let { if (it < 0) null else it + 1 }
        // Rejects `10.1234` and `10.1234/`, because some text must follow the first slash.
        if (rest == null || rest >= canonical.length) return null // needs "10.<prefix>/<suffix>"
        return canonical
    }

    /** Canonical arXiv ID (bare, lowercase, version stripped), or null if [raw] is blank. */
    fun arxiv(raw: String?): String? {
        val trimmed = raw?.trimWhite() ?: return null
        var id = trimmed.lowercase()
        if (id.isEmpty()) return null
        // A single leading `arxiv:` is stripped, and since this runs after lowercasing, `arXiv:`
        // matches too.
        if (id.startsWith("arxiv:")) id = id.drop("arxiv:".length)
        // Only a trailing `v<digits>` is removed, so `hep-th/9901001v2` becomes `hep-th/9901001`,
        // and an input of just `v2` yields null.
        return id.replace(VERSION, "").ifEmpty { null }
    }

    /** DOI form of an arXiv id (`10.48550/arxiv.<id>`). */
    fun arxivDoi(id: String): String = ARXIV_DOI_PREFIX + id

    /**
     * If [doi] is the DOI form of an arXiv record (`10.48550/arxiv.<id>`), returns that
     * arXiv ID; otherwise null. [doi] must already be canonical (as [doi] returns it).
     */
    fun arxivIdInDoi(doi: String): String? =
        if (doi.startsWith(ARXIV_DOI_PREFIX)) doi.drop(ARXIV_DOI_PREFIX.length) else null

    /**
     * The DOI to show for a paper: the canonical form of [doi] if it has one, else the DOI
     * (`10.48550/arxiv.<id>`) derived from an [arxiv] id. Null only when the paper has neither.
     */
    fun lookupDoi(doi: String?, arxiv: String?): String? =
        doi(doi) ?: arxiv(arxiv)?.let(::arxivDoi)

    /**
     * The external identities one paper is known by: its own canonical DOI (if any) plus, when the
     * paper has an arXiv id, its `10.48550/arxiv.<id>` DOI.
     */
    fun knownDois(doi: String?, arxiv: String?): Set<String> =
        setOfNotNull(doi(doi), arxiv(arxiv)?.let(::arxivDoi))
}

/** Trims leading and trailing whitespace, including Unicode space characters. */
fun String.trimWhite(): String {
    var a = 0
    var b = length
    // Stops at the first non-space character, so an all-space string yields an empty result.
    while (a < b && (this[a].isWhitespace() || Character.isSpaceChar(this[a]))) a++
    while (b > a && (this[b - 1].isWhitespace() || Character.isSpaceChar(this[b - 1]))) b--
    return substring(a, b)
}

/** Trims leading and trailing tabs and space separators only. */
fun String.trimSpaces(): String {
    var a = 0
    var b = length
    // Only tabs and space separators are stripped, so newlines and other control characters at the
    // ends stay.
    while (a < b && (this[a] == '\t' || this[a].category == CharCategory.SPACE_SEPARATOR)) a++
    while (b > a && (this[b - 1] == '\t' || this[b - 1].category == CharCategory.SPACE_SEPARATOR)) b--
    return substring(a, b)
}
