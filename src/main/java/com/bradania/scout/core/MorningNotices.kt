package com.bradania.scout.core

import java.time.Instant

/**
 * Scout's port onto the platform's local notices. The core plans and keeps the ledger; the platform
 * says whether notices may be shown and schedules the wake-up.
 */
interface MorningNotices {
    /** Whether the platform will show local notices. */
    fun allowed(): Boolean

    /** Ask for the permission to show notices. */
    suspend fun askPermission()

    /**
     * Hold one wake-up for [at], replacing any earlier pending one. True when the platform kept it,
     * false when it refused.
     */
    fun schedule(at: Instant): Boolean

    /** Drop the pending wake-up, if any. */
    fun cancel()
}
