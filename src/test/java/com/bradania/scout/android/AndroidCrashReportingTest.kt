/*
 * Launches the app, consents to usage sharing on the first screen, then switches consent on, off
 * and on through the process-wide model. After each change, the model must report the consent as
 * set while TelemetryDeck stays stopped and the Sentry crash reporter stays not ready.
 */
package com.bradania.scout.android

import com.bradania.scout.Screen
import com.telemetrydeck.sdk.TelemetryDeck
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 17: with this build's placeholder ids, consent starts neither telemetry nor Sentry. */
@RunWith(RobolectricTestRunner::class)
class AndroidCrashReportingTest {
    @Test
    fun placeholderIdsKeepTelemetryAndSentryOffWhateverTheConsent() {
        // Stopping first means a client left running by an earlier test cannot make running
        // non-null here.
        TelemetryDeck.stop() // as in a new process
        val screen = Screen.launch()
        screen.waitForText("Start")
        screen.click("Share anonymous usage data")
        screen.click("Start")
        val model = Screen.model()
        val sentry = model.platform.crashReporting as AndroidCrashReporting
        // Consenting once, withdrawing, then consenting again covers both a first start and a
        // restart after withdrawal.
        for (consent in listOf(true, false, true)) {
            model.changeShareUsage(consent)
            assertTrue(model.isSharingAllowed() == consent)
            assertNull(TelemetryDeck.running)
            assertFalse(sentry.isReady)
        }
    }
}
