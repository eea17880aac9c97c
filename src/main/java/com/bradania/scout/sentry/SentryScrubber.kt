package com.bradania.scout.sentry

import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroidOptions

/**
 * Sets Sentry's identity options and keeps personal data out of every event it sends.
 */
object SentryScrubber {
    fun configure(
        options: SentryAndroidOptions,
        dsn: String,
        release: String,
        environment: String,
        sendDefaultPii: Boolean,
    ) {
        options.dsn = dsn
        options.release = release
        options.environment = environment
        options.isSendDefaultPii = sendDefaultPii
        options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrub(event) }
    }

    /**
     * Drops the user (with its id and IP address), the request and the device's host name. The SDK
     * attaches an installation id as the user even without default PII, so the user goes always.
     */
    fun scrub(event: SentryEvent): SentryEvent = event.apply {
        user = null
        request = null
        serverName = null
    }
}
