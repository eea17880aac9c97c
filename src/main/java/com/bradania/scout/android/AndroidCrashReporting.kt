package com.bradania.scout.android

import android.content.Context
import com.bradania.scout.core.ClientInfo
import com.bradania.scout.core.ObservabilityConfig
import com.bradania.scout.core.SentryDsnGuard
import com.bradania.scout.sentry.SentryScrubber
import com.bradania.scout.ui.CrashReporting
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import java.io.IOException

/**
 * Turns the Sentry SDK on and off from the reporting switch.
 *
 * While consent is withdrawn, or no usable DSN is present, it initializes nothing.
 */
class AndroidCrashReporting(
    private val context: Context,
    private val client: ClientInfo,
    private val isRelease: Boolean,
) : CrashReporting {
    /** True only while the SDK is initialized. */
    @Volatile
    var isReady: Boolean = false
        private set

    /**
     * Synchronized so two calls cannot both see isReady false and start the SDK twice.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun apply(allowed: Boolean) {
        // No usable DSN counts the same as withdrawn consent.
        val dsn = ObservabilityConfig.validDsn("https://SENTRY_PUBLIC_KEY@o0.ingest.us.sentry.io/0")
            ?.takeIf { SentryDsnGuard.mayStart(it, isRelease) }
        if (!allowed || dsn == null) {
            if (isReady) {
                // A failing close is ignored. The flag is still cleared so a later apply can start
                // it again.
                runCatching { Sentry.close() }
                isReady = false
            }
            return
        }
        // Already started, so init is not repeated.
        if (isReady) return

        // A failed start is ignored so it never takes the app down with it.
        runCatching {
            SentryAndroid.init(context.applicationContext) { options ->
                SentryScrubber.configure(
                    options = options,
                    dsn = dsn,
                    release = "com.bradania.scout@${client.version}+${client.build}",
                    environment = if (isRelease) "production" else "debug",
                    sendDefaultPii = false,
                )
                options.setTag("platform", "android")
                options.setTag("distribution", "apk")
                options.setAttachScreenshot(false)
                options.setAttachViewHierarchy(false)
                options.setProfilesSampleRate(0.0)
                options.isAnrEnabled = true
                options.isEnableUserInteractionTracing = false
                options.isEnableUserInteractionBreadcrumbs = false
                options.isEnableNdk = false
            }
            // Reached only if init returns. If it throws, isReady stays false and the next allowed
            // apply tries again.
            isReady = true
        }
    }
}
