package com.bradania.discovery

import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * One OpenAlex work.
 *
 * [referencedWorks] carries raw OpenAlex work ids, not resolved to identities.
 */
data class OpenAlexWork(
    val id: String,
    val doi: String? = null,
    val title: String? = null,
    val publicationDate: String? = null,
    val createdDate: String? = null,
    val type: String? = null,
    /** Whether this work was retracted. */
    val isRetracted: Boolean = false,
    val citedByCount: Int? = null,
    val referencedWorks: List<String> = emptyList(),
    val firstAuthor: String? = null,
    /** Author names. */
    val authors: List<String> = emptyList(),
    val primaryLocation: Location? = null,
    /** Further locations, besides the primary one. */
    val locations: List<Location> = emptyList(),
    val abstract: String? = null,
) {
    /**
     * One place the work is hosted.
     *
     * Compare [version] and [sourceType] only through [isPublishedVersion] and [isVenue].
     */
    data class Location(
        val id: String? = null,
        val doi: String? = null,
        val landingPageURL: String? = null,
        val pdfURL: String? = null,
        val isOpenAccess: Boolean? = null,
        val version: String? = null,
        val sourceName: String? = null,
        val sourceType: String? = null,
    ) {
        /**
         * Exact, case-sensitive match against the OpenAlex value.
         */
        val isPublishedVersion: Boolean get() = version == "publishedVersion"
        val isVenue: Boolean get() = sourceType == "journal" || sourceType == "conference"

        /**
         * The lowercased arXiv id from a `pmh:oai:arxiv.org:` record id, else whatever
         * [FollowUpIdentity] finds in the DOI or, failing that, the landing page URL.
         */
        val arxivID: String?
            get() {
                // The prefix match ignores case, and a matching record id takes priority over the
                // DOI and landing page URL.
                if (id != null && id.lowercase().startsWith(ARXIV_RECORD_PREFIX)) {
                    return id.substring(ARXIV_RECORD_PREFIX.length).lowercase()
                }
                return FollowUpIdentity.arxivID(doi) ?: FollowUpIdentity.arxivID(landingPageURL)
            }

        private companion object {
            const val ARXIV_RECORD_PREFIX = "pmh:oai:arxiv.org:"
        }
    }

    /** Every location, primary first. */
    val places: List<Location> get() = listOfNotNull(primaryLocation) + locations

    /** DOIs of every location plus the work itself. */
    val allDOIs: Set<String>
        get() = buildSet {
            // A set collapses a DOI shared by several locations; insertion order puts further
            // locations first, then the work, then the primary location.
            for (place in locations) place.doi?.let { add(it) }
            doi?.let { add(it) }
            primaryLocation?.doi?.let { add(it) }
        }

    /** arXiv ids carried by any location (see [Location.arxivID]). */
    val arxivIDs: Set<String> get() = places.mapNotNull { it.arxivID }.toSet()

    /** True when the primary location is a published venue version. */
    val isPublishedInVenue: Boolean get() = primaryLocation?.run { isPublishedVersion && isVenue } ?: false

    /**
     * True when the primary location is flagged open access, or any further location is flagged
     * open access and serves a PDF.
     */
    val isOpenAccess: Boolean
        get() = primaryLocation?.isOpenAccess == true ||
            locations.any { it.isOpenAccess == true && it.pdfURL != null }

    /**
     * The first PDF URL that [WebURL] accepts among the locations flagged open access.
     */
    val openPDFURL: String?
        get() = places.asSequence()
            .filter { it.isOpenAccess == true }
            .mapNotNull { WebURL.parse(it.pdfURL) }
            .firstOrNull()

    companion object {
        /** Cap, in graphemes, for abstracts built by [abstractText]. */
        const val ABSTRACT_LIMIT = 2000

        /** When true on the current thread, [abstractText] keeps the whole text uncapped. */
        val keepsWholeAbstract: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

        // The context element sets the thread-local on whichever thread resumes the block and
        // restores the previous value on suspension and exit, so the flag holds across thread
        // switches but not outside the block.
        suspend fun <T> keepingWholeAbstracts(block: suspend () -> T): T =
            withContext(keepsWholeAbstract.asContextElement(value = true)) { block() }

        /**
         * Inverted index to plain text: words sorted by position, joined with spaces, then capped
         * at [ABSTRACT_LIMIT] graphemes unless [keepsWholeAbstract] is set. Null when no word has a
         * non-negative position.
         */
        fun abstractText(invertedIndex: Map<String, List<Int>>): String? {
            val slots = HashMap<Int, String>()
            for ((word, positions) in invertedIndex) {
                // Negative positions are dropped; when two words claim one position, the one met
                // later in map iteration wins.
                for (position in positions) if (position >= 0) slots[position] = word
            }
            // Covers an empty index and one holding only negative positions.
            if (slots.isEmpty()) return null
            // Gaps between positions get no placeholder: {"a": [0], "b": [5]} gives "a b".
            val text = slots.keys.sorted().mapNotNull { slots[it] }.joinToString(" ")
            // The limit counts graphemes rather than chars, and a text of exactly ABSTRACT_LIMIT
            // graphemes is returned whole.
            return if (keepsWholeAbstract.get() || Graphemes.count(text) <= ABSTRACT_LIMIT) text
                else Graphemes.prefix(text, ABSTRACT_LIMIT)
        }
    }
}
