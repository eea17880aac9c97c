package com.bradania.scout.core

import com.bradania.family.Catalogue
import java.time.Instant

/**
 * Build the engagement-weighted seed set from the family library.
 */
object SeedBuilder {

    /**
     * Highest-engagement-first seed set across every given library, deduped by [Seed.lookupDoi].
     *
     * Read-only over [catalogues]. Papers without a ref contribute no seed.
     */
    fun seeds(
        catalogues: List<Catalogue>,
        weights: SeedWeights = SeedWeights.STANDARD,
        now: Instant,
    ): List<Seed> {
        val all = mutableListOf<Seed>()
        for (catalogue in catalogues) {
            for (paper in catalogue.papers) {
                // A paper the catalogue cannot give a ref for is skipped.
                val ref = catalogue.ref(paper) ?: continue
                all.add(
                    Seed(
                        ref = ref.toString(),
                        title = paper.title,
                        firstAuthor = paper.authors.firstOrNull(),
                        doi = PaperIdentity.doi(paper.doi),
                        arxiv = PaperIdentity.arxiv(paper.arxiv),
                        annotationCount = paper.highlights.size,
                        lastOpenedAt = paper.lastOpened,
                    ),
                )
            }
        }

        // Dedupe by DOI, keeping the highest-weight copy: a repeat only REPLACES when its weight
        // is strictly greater (ties keep the earlier copy). DOI-less seeds are all kept.
        val kept = mutableListOf<Seed>()
        val seenDois = mutableMapOf<String, Int>()  // doi -> index in kept
        for (seed in all) {
            val doi = seed.lookupDoi
            val existing = doi?.let { seenDois[it] }
            if (existing == null) {
                // The index is recorded before the add, so it is exactly the slot this seed takes.
                if (doi != null) seenDois[doi] = kept.size
                kept.add(seed)
            } else {
                // Weights are recomputed on each comparison. A replacement reuses the earlier
                // slot, so kept stays in first-seen order until the sort below.
                val w = weights.weight(seed, now)
                val prior = weights.weight(kept[existing], now)
                if (w > prior) kept[existing] = seed
            }
        }

        // Highest-engagement first; ties broken by ref so two runs over the same library agree.
        return kept.sortedWith { a, b ->
            val wa = weights.weight(a, now)
            val wb = weights.weight(b, now)
            // Descending by weight. Equal weights, compared as exact Doubles, fall back to
            // ascending ref, giving a total order for identical input.
            if (wa == wb) a.ref.compareTo(b.ref) else wb.compareTo(wa)
        }
    }
}
