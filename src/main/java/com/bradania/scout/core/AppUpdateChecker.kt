package com.bradania.scout.core

import com.bradania.scout.core.AppUpdatePolicy.Decision
import com.bradania.scout.core.AppUpdatePolicy.Kind

/**
 * Asks the update API at most once per [intervalMillis] and keeps its last good answer, reduced
 * to this [platform]'s part, so the verdict holds between checks and offline.
 */
class AppUpdateChecker(
    private val store: Store,
    private val platform: String,
    private val installedVersion: String,
    private val build: Int?,
    /** The API's body, or null when the request failed or did not answer 200. */
    private val source: suspend () -> String?,
    private val intervalMillis: Long = INTERVAL_MILLIS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Where the checker keeps its state between launches. */
    interface Store {
        /** When the API was last asked, whatever came of it. */
        var checkedAtMillis: Long?

        /** The last good answer, this platform's part only. */
        var answer: String?

        /** The version whose notice the user dismissed. */
        var dismissed: String?

        /** When [answer] was received. */
        var answeredAtMillis: Long?
    }

    /** The stored answer decoded for the platform; null when there is none. */
    val cachedInfo: AppUpdateInfo?
        get() = store.answer?.let { runCatching { AppUpdateInfo.decode(it, platform) }.getOrNull() }

    /** The verdict on the stored answer; NONE without one. */
    val decision: Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(it, installedVersion, build) } ?: Decision.NONE

    /** The offer to update, unless the user dismissed its version (nothing dismissed hides nothing). */
    val notice: Decision?
        get() {
            val dismissed = store.dismissed
            return decision.takeIf { it.kind == Kind.AVAILABLE && (dismissed == null || it.version != dismissed) }
        }

    /**
     * Asks the API when the last check is [intervalMillis] old or more (or never happened). A
     * failed request or an unreadable body keeps the last answer, and so the last verdict.
     */
    suspend fun checkIfStale() {
        val time = now()
        val checkedAt = store.checkedAtMillis
        if (checkedAt != null && time - checkedAt < intervalMillis) return
        store.checkedAtMillis = time
        val body = source() ?: return
        val own = AppUpdateInfo.ownPart(body, platform) ?: return
        store.answer = own
        store.answeredAtMillis = time
    }

    /** Hides the notice for this decision's version, until a newer one is offered. */
    fun dismiss(decision: Decision) {
        store.dismissed = decision.version
    }

    companion object {
        /** 24 × 3,600,000 ms: once a day. */
        const val INTERVAL_MILLIS = 24L * 3_600_000L
    }
}
