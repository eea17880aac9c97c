package com.bradania.scout.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.scout.core.AppUpdate
import com.bradania.scout.core.AppUpdateChecker
import com.bradania.scout.core.AppUpdateInfo
import com.bradania.scout.core.AppUpdatePolicy.Decision
import com.bradania.scout.core.AppUpdatePolicy.Kind
import com.bradania.scout.core.Texts
import com.bradania.scout.core.UrlConnectionHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app-version gate in the shape the app consumes: the checker's verdict
 * and notice as observable state.
 */
class AppUpdateModel(
    val checker: AppUpdateChecker?,
    private val target: (String?) -> String,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Seeded from the checker's current verdict, so the entry into the app
    // already knows whether the shell must be withheld. Null checker = nothing
    // to show.
    var decision by mutableStateOf(checker?.decision ?: Decision.NONE)
        /**
         * Only refresh writes this, so it always mirrors the checker's verdict as of the last
         * re-read.
         */
        private set

    // The in-shell update notice the user can dismiss.
    var notice by mutableStateOf(checker?.notice)
        private set

    /** Whether the gate must withhold the shell. */
    val blocks: Boolean get() = decision.kind == Kind.REQUIRED

    /**
     * The OpenAlex key carried in the cached update document. Null when no
     * update document has been retrieved.
     */
    val openAlexKey: String? get() = checker?.cachedInfo?.openAlexKey

    /** Kick off the check if it is stale. Non-blocking; failures are swallowed and the verdict re-read. */
    fun checkIfStale() {
        // The local copy is non-null for the coroutine. With no checker nothing is launched, and
        // decision stays NONE.
        val checker = checker ?: return
        scope.launch {
            // A failing check is discarded so it cannot end the scope's job. Refresh still runs,
            // so the state shows whatever verdict the checker holds after the attempt.
            runCatching { checker.checkIfStale() }
            refresh()
        }
    }

    /** Re-read the verdict from the checker. */
    fun refresh() {
        val checker = checker ?: return
        decision = checker.decision
        notice = checker.notice
    }

    /**
     * The update document's message for the gate in the current language.
     * Missing → our static copy.
     */
    fun message(texts: Texts): String =
        checker?.cachedInfo?.messageFor(texts.language.id) ?: texts.updateRequiredBody

    /**
     * Dismiss the notice — only for the decision the user has seen.
     */
    fun dismissNotice() {
        // Only the notice currently held can be dismissed. With none held, the checker is not
        // called.
        val seen = notice ?: return
        checker?.dismiss(seen)
        // Cleared locally even without a checker, so the dismiss control always hides the notice.
        notice = null
    }

    /**
     * Opens the download target for this platform and architecture.
     */
    fun update(decision: Decision = this.decision) = openUrl(target(decision.url))

    /** The checker's store over the platform prefs — four keys. */
    class PrefsStore(private val prefs: Prefs) : AppUpdateChecker.Store {
        // Prefs hold only strings, so times are stored as decimal text. Unparsable or absent text
        // reads as null, and writing null hands null to putString.
        override var checkedAtMillis: Long?
            get() = prefs.string(CHECKED_AT)?.toLongOrNull()
            set(value) = prefs.putString(CHECKED_AT, value?.toString())
        override var answer: String?
            get() = prefs.string(ANSWER)
            set(value) = prefs.putString(ANSWER, value)
        override var dismissed: String?
            get() = prefs.string(DISMISSED)
            set(value) = prefs.putString(DISMISSED, value)
        override var answeredAtMillis: Long?
            get() = prefs.string(ANSWERED_AT)?.toLongOrNull()
            set(value) = prefs.putString(ANSWERED_AT, value?.toString())

        companion object {
            // These literals are the persisted names. Changing one leaves the value stored under
            // the old name unread.
            const val CHECKED_AT = "scout.appUpdate.checkedAt"
            const val ANSWER = "scout.appUpdate.body"
            const val ANSWERED_AT = "scout.appUpdate.bodyAt"
            const val DISMISSED = "scout.appUpdate.dismissedLatest"
            // All keys this store writes.
            val KEYS = listOf(CHECKED_AT, ANSWER, ANSWERED_AT, DISMISSED)
        }
    }

    companion object {
        /**
         * The whole wiring, one function: without `enabled` or with a client
         * version that is not a plain version there is no checker — everything
         * else builds the checker from the platform's client facts.
         */
        fun of(platform: Platform, enabled: Boolean): AppUpdateModel {
            val client = platform.client
            val checker = if (enabled && AppUpdateInfo.isVersion(client.version)) {
                AppUpdateChecker(
                    store = PrefsStore(platform.prefs),
                    platform = AppUpdate.platform(client.os),
                    installedVersion = client.version,
                    build = client.build.toIntOrNull(),
                    source = AppUpdate.source(
                        http = UrlConnectionHttp(),
                        endpoint = AppUpdate.endpoint(platform.apiBase),
                        client = client,
                    ),
                )
            } else {
                null
            }
            return AppUpdateModel(
                checker = checker,
                target = { base -> AppUpdate.target(base, client.os, platform.sideload, client.arch) },
                openUrl = platform::openUrl,
            )
        }
    }
}
