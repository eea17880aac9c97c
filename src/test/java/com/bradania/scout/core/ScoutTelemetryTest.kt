/*
 * Checks when ScoutTelemetry starts its sink and what it sends. In a release build it starts
 * nothing with a placeholder, null or unknown app id, whatever the user chose. In a debug build it
 * starts in test mode once sharing is turned on, sends triage signals, and stops when sharing is
 * turned off. The Sentry DSN checks for placeholder and malformed DSNs sit beside these.
 */
package com.bradania.scout.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoutTelemetryTest {
    /**
     * A well-formed UUID that a release build still refuses, while a debug build starts with it.
     */
    private val unknownId = "123e4567-e89b-12d3-a456-426614174000"

    /**
     * Each sink call is logged as one string, so the whole call order can be compared at once.
     */
    private class Sink : TelemetrySink {
        val calls = mutableListOf<String>()
        override fun start(appId: String, testMode: Boolean, user: String) { calls += "start $appId $testMode $user" }
        override fun signal(name: String, parameters: Map<String, String>) { calls += "$name $parameters" }
        override fun stop() { calls += "stop" }
    }

    @Test
    fun releaseBuildsStartNothingWithPlaceholderOrForeignIds() {
        for (id in listOf("YOUR-TELEMETRYDECK-APP-ID", unknownId, null)) {
            val sink = Sink()
            ScoutTelemetry(sink, id, isRelease = true, sendingEnabled = true) { "user" }.apply { apply(true); launched() }
            assertEquals(emptyList<String>(), sink.calls)
        }
        val placeholderDsn = "https://SENTRY_PUBLIC_KEY@o0.ingest.us.sentry.io/0"
        // The placeholder DSN passes only outside release builds.
        assertFalse(SentryDsnGuard.mayStart(placeholderDsn, isRelease = true))
        assertTrue(SentryDsnGuard.mayStart(placeholderDsn, isRelease = false))
        // Each one is refused: plain http, no key before '@', a host outside the ingest domain,
        // and blank text.
        for (dsn in listOf("http://key@o0.ingest.sentry.io/0", "https://o0.ingest.sentry.io/0", "https://key@sentry/0", " ")) {
            assertNull(dsn, ObservabilityConfig.validDsn(dsn))
        }
    }

    @Test
    fun sendsOnlyWhileStartedAndStopsWhenSharingEnds() {
        val sink = Sink()
        val telemetry = ScoutTelemetry(sink, unknownId, isRelease = false, sendingEnabled = true) { "user-1" }
        telemetry.launched()
        telemetry.apply(true)
        telemetry.apply(true)
        telemetry.triaged(Triage.LATER)
        telemetry.apply(false)
        telemetry.launched()
        // launched before any apply sends nothing. The first apply(true) starts in test mode
        // because the build is not a release. The repeat apply does not start again. triaged sends
        // "later". apply(false) stops the sink, and the final launched sends nothing.
        assertEquals(listOf("start $unknownId true user-1", "Scout.triaged {kind=later}", "stop"), sink.calls)
    }
}
