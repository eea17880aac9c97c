package com.bradania.scout.core

/**
 * The hand-off of a candidate to a reader app: which link opens it, and whether the library
 * already holds it.
 */
object Handoff {

    /** A planned hand-off: the link to open (null when there is none) and whether the paper is in the library. */
    data class Plan(val url: String?, val isInLibrary: Boolean)

    private val SCHEME = Regex("^([A-Za-z][A-Za-z0-9+.-]*):")

    /** The scheme of [url] as written (RFC 3986: a letter, then letters, digits, `+`, `-`, `.`), or null if it has none. */
    fun scheme(url: String): String? = SCHEME.find(url)?.groupValues?.get(1)

    /**
     * A paper the library holds opens with its own reader link (the first match in shelf order);
     * any other opens through [readerLink] in the first reader of [ReaderApp.addOrder], by its
     * lookup DOI. A paper with neither DOI nor arXiv id outside the library gets no link.
     */
    fun plan(candidate: Candidate, library: LibraryIndex, readerLink: (ReaderApp, String) -> String): Plan {
        val held = library.matches(candidate.doi, candidate.arxiv).firstOrNull()
        if (held != null) return Plan(held.second.readerLink, isInLibrary = true)
        val app = ReaderApp.addOrder(library.catalogues).first()
        val doi = PaperIdentity.lookupDoi(candidate.doi, candidate.arxiv)
        return Plan(doi?.let { readerLink(app, it) }, isInLibrary = false)
    }
}
