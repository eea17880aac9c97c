package com.bradania.scout.core

import java.time.Instant
import java.time.ZoneId

/**
 * Re-plans the morning wake-up. The pending wake-up is always cancelled first; when there are new
 * papers and notices are allowed, the next free morning is scheduled and claimed in the ledger.
 *
 * The ledger is written back only when it changed. A wake-up the platform refused is not claimed.
 */
object NoticeScheduler {
    fun reschedule(
        hasNewPapers: Boolean,
        notices: MorningNotices,
        files: FamilyFiles?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        // Cancel runs before any early return, so even an unreadable ledger leaves no wake-up
        // pending.
        runCatching { notices.cancel() }

        // A read that throws leaves everything untouched, as an unreadable ledger does.
        val ledgerText = runCatching { files?.read(NoticesLedger.FILE_NAME) }.getOrElse { return }
        // No ledger yet starts from an empty one; an unreadable one leaves everything untouched.
        val ledger = if (ledgerText != null) {
            runCatching { NoticesLedger.decode(ledgerText) }.getOrNull() ?: return
        } else {
            NoticesLedger()
        }

        // Releasing runs even without new papers, so the claim behind the cancelled wake-up is
        // freed.
        var next = NoticePolicy.releasing(ledger, now)
        if (hasNewPapers && runCatching { notices.allowed() }.getOrDefault(false)) {
            val slot = NoticePolicy.nextSlot(now, next, zone)
            if (slot != null) {
                val kept = runCatching { notices.schedule(slot) }.getOrDefault(false)
                if (kept) next = NoticePolicy.claiming(next, slot, now)
            }
        }

        if (files != null && next != ledger) {
            // A failed write is ignored.
            runCatching { files.write(NoticesLedger.FILE_NAME, next.encode()) }
        }
    }
}
