/*
 * Builds a fixed five-paper catalogue whose added dates are offsets from the given instant, so
 * calls with the same instant give identical data. Local helpers turn day counts into instants,
 * make placeholder highlights, and derive each paper's key, BibTeX stub and open link from its id.
 */
package com.bradania.scout.core

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import java.time.Instant

/**
 * A hand-made Zotero demo catalogue used to show the desktop UI without a live
 * backend.
 */
object DemoLibrary {

    /** The demo catalogue; the papers' added dates are relative to [now]. */
    fun catalogue(now: Instant): Catalogue {
        // Fractional days become milliseconds before now, e.g. 1.5 days gives 129,600,000 ms;
        // toLong truncates any sub-millisecond part.
        fun daysAgo(n: Double) = now.minusMillis((n * 86_400_000.0).toLong())

        // Makes one highlight per page from 1 to count; a count of zero gives an empty list.
        fun highlights(count: Int): List<Paper.Highlight> =
            (1..count).map { page ->
                Paper.Highlight(page = page, text = "Highlight $page")
            }

        // The id, lowercased, becomes the citation key, so "DEMO0001" yields "demo0001"; without
        // an added date the paper's date is null.
        fun paper(
            id: String,
            title: String,
            authors: List<String>,
            year: Int,
            doi: String? = null,
            arxiv: String? = null,
            added: Instant? = null,
            noteCount: Int = 0,
        ): Paper = Paper(id, id.lowercase(), "@article{${id.lowercase()},\n  title = {$title}\n}\n", title, authors,
            year, added, highlights(noteCount), emptyList(), "bradania-zotero://open?doc=$id&page=1", Catalogue.PERSONAL_LIBRARY, doi = doi, arxiv = arxiv)

        // The catalogue's own timestamp is the same instant the added dates count back from.
        return Catalogue(Catalogue.REVISION, "zotero", now, papers = listOf(
            paper("DEMO0001", "Attention Is All You Need", listOf("Vaswani, Ashish", "Shazeer, Noam"), 2017, arxiv = "1706.03762", added = daysAgo(3.0), noteCount = 5),
            paper("DEMO0002", "BERT: Pre-training of Deep Bidirectional Transformers for Language Understanding", listOf("Devlin, Jacob", "Chang, Ming-Wei"), 2019, doi = "10.18653/v1/N19-1423", added = daysAgo(50.0), noteCount = 2),
            paper("DEMO0003", "Deep Residual Learning for Image Recognition", listOf("He, Kaiming", "Zhang, Xiangyu"), 2016, doi = "10.1109/CVPR.2016.90"),
            paper("DEMO0004", "Adam: A Method for Stochastic Optimization", listOf("Kingma, Diederik P.", "Ba, Jimmy"), 2015, arxiv = "1412.6980", added = daysAgo(10.0), noteCount = 1),
            // Non-Latin glyphs exercise CJK rendering.
            paper("DEMO0005", "深層学習による文献推薦", listOf("山田, 太郎"), 2021, added = daysAgo(1.0), noteCount = 3),
        ))
    }
}
