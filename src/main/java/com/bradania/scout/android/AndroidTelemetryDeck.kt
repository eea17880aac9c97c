/*
 * Adapts TelemetrySink to the TelemetryDeck SDK. All three calls go to the SDK's static
 * TelemetryDeck object, which holds the session state instead of this class.
 */
package com.bradania.scout.android

import android.content.Context
import com.bradania.scout.core.TelemetrySink
import com.telemetrydeck.sdk.TelemetryDeck
import java.io.IOException

/** TelemetryDeck sink for Android: starts the SDK with the given App ID. */
class AndroidTelemetryDeck(private val context: Context) : TelemetrySink {
    @Throws(IOException::class)
    override fun start(appId: String, testMode: Boolean, user: String) {
        // Uses the application context so the SDK never holds an Activity. The SDK is asked to
        // keep data in memory only and not to log debug output.
        TelemetryDeck.start(
            context.applicationContext,
            TelemetryDeck.Builder()
                .appID(appId)
                .defaultUser(user)
                .inMemoryOnly(true)
                .testMode(testMode)
                .showDebugLogs(false),
        )
    }

    override fun stop() = TelemetryDeck.stop()

    override fun signal(name: String, parameters: Map<String, String>) {
        // The two nulls leave the SDK's optional arguments unset.
        TelemetryDeck.signal(name, parameters, null, null)
    }
}
