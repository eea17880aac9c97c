package com.bradania.scout.ui

import java.time.Instant
import java.util.UUID

/**
 * The app's own small toggles and one-time facts, persisted through [Prefs].
 *
 * [analyticsId] is an anonymous identifier generated on first need and stored locally.
 */
class Settings(private val prefs: Prefs) {

    /** Make sure [FIRST_LAUNCH_AT] is recorded; an existing value is kept. */
    fun register(now: Instant = Instant.now()) {
        // Only an absent value is written, so repeated calls keep the first launch time. It is
        // stored in ISO-8601 form, which [firstLaunchAt] parses back.
        if (prefs.string(FIRST_LAUNCH_AT) == null) prefs.putString(FIRST_LAUNCH_AT, now.toString())
    }

    // User-facing toggles
    /** Whether Scout shares usage. On by default. */
    var shareUsage: Boolean
        get() = prefs.string(SHARE_USAGE)?.toBooleanStrictOrNull() ?: true
        set(value) = prefs.putString(SHARE_USAGE, value.toString())

    // One-time facts
    var welcomeSeen: Boolean
        get() = prefs.string(WELCOME_SEEN) == "true"
        set(value) = prefs.putString(WELCOME_SEEN, value.toString())

    /**
     * A stored value that fails to parse reads as null instead of throwing.
     */
    val firstLaunchAt: Instant?
        get() = prefs.string(FIRST_LAUNCH_AT)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    // Internal one-time facts
    var notificationsAsked: Boolean
        get() = prefs.string(NOTIFICATIONS_ASKED) == "true"
        set(value) = prefs.putString(NOTIFICATIONS_ASKED, value.toString())

    /**
     * Only the exact text "true" counts, and a missing or other value reads as false. [shareUsage]
     * differs: a missing or malformed value reads as true.
     */
    var surveyAsked: Boolean
        get() = prefs.string(SURVEY_ASKED) == "true"
        set(value) = prefs.putString(SURVEY_ASKED, value.toString())

    /** The day the today view was last shown. */
    var todayShownDay: String?
        get() = prefs.string(TODAY_SHOWN_DAY)
        set(value) = prefs.putString(TODAY_SHOWN_DAY, value)

    var sampleMode: Boolean
        get() = prefs.string(SAMPLE_MODE) == "true"
        set(value) = prefs.putString(SAMPLE_MODE, value.toString())

    /** The anonymous identifier for this install, created on first need and kept thereafter. */
    val analyticsId: String
        get() = prefs.string(ANALYTICS_ID) ?: UUID.randomUUID().toString().also {
            // The new id is stored before it is returned, so later reads give the same id. After
            // [clear], the next read creates a new one.
            prefs.putString(ANALYTICS_ID, it)
        }

    /** Forget every value listed in [KEYS]. */
    fun clear() = KEYS.forEach { prefs.putString(it, null) }

    companion object {
        const val SHARE_USAGE = "scout.shareUsage"
        const val WELCOME_SEEN = "scout.welcomeSeen"
        const val FIRST_LAUNCH_AT = "scout.firstLaunchAt"
        const val NOTIFICATIONS_ASKED = "scout.notificationsAsked"
        const val SURVEY_ASKED = "scout.surveyAsked"
        const val TODAY_SHOWN_DAY = "scout.todayShownDay"
        const val SAMPLE_MODE = "scout.sampleMode"
        const val ANALYTICS_ID = "scout.analyticsId"

        /** The keys [clear] forgets: the settings' own plus those of the update-history store. */
        val KEYS: List<String> = listOf(
            SHARE_USAGE,
            WELCOME_SEEN, FIRST_LAUNCH_AT,
            NOTIFICATIONS_ASKED, SURVEY_ASKED, TODAY_SHOWN_DAY,
            SAMPLE_MODE, ANALYTICS_ID,
        ) + AppUpdateModel.PrefsStore.KEYS
    }
}
