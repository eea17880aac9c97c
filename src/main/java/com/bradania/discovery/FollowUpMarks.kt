package com.bradania.discovery

import java.time.Instant

/** Counts of shown follow-ups per cited paper, for the citation marks. */
object FollowUpMarks {
    /**
     * Shown follow-ups per cited paper. Empty when the screen has nothing to show, so
     * no mark can turn on from a batch nobody will see.
     */
    fun counts(batch: FollowUpBatch?, now: Instant): Map<String, Int> {
        // No shown batch means no marks at all.
        val shown = FollowUpFreshness.shown(batch, now) ?: return emptyMap()
        val out = mutableMapOf<String, Int>()
        for (up in shown.ranked) {
            // Deduplicated so a follow-up citing the same seed twice adds only one to it.
            for (id in up.cites.map { it.seedId }.toSet()) {
                out[id] = (out[id] ?: 0) + 1
            }
        }
        return out
    }
}
