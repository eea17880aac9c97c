/*
 * Drives the morning notice end to end under Robolectric. A ScoutModel with a fixed clock and the
 * Tokyo zone is launched, and three Later clicks walk through the permission request, its denial
 * and a later grant, after which one alarm is scheduled. Firing that alarm posts a notification
 * whose content intent is checked. A second test calls NoticeReceiver directly with notifications
 * switched off.
 */
package com.bradania.scout.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import com.bradania.scout.Screen
import com.bradania.scout.core.DemoLibrary
import com.bradania.scout.core.FixtureCandidateSource
import com.bradania.scout.core.NoticesLedger
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.ScoutModel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidNoticesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the NotificationManager as it is at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Job 13. No package here bears a pinned signature, so the library comes from a lambda. */
    @Test
    fun firstSortAsksOnceAndSetsTheMorningAlarmWhoseNoticeOpensTheApp() {
        // At 16:30 today's 09:00 has already passed, so the earliest morning that can be planned
        // is 11 March, 00:00 UTC.
        val now = Instant.parse("2025-03-10T07:30:00Z") // 16:30 in Tokyo
        // Another family app already holds tomorrow morning.
        familyDir(app).resolve(NoticesLedger.FILE_NAME).apply { parentFile!!.mkdirs() }.writeText(
            NoticesLedger(listOf(NoticesLedger.Entry("read", Instant.parse("2025-03-11T00:00:00Z"), "today"))).encode(),
        )
        val screen = Screen.launch(
            ScoutModel(
                AndroidPlatform(app, LaunchOptions(skipWelcome = true)), FixtureCandidateSource { now }, { listOf(DemoLibrary.catalogue(now)) },
                { now }, { ZoneId.of("Asia/Tokyo") }, checkUpdates = false,
                // Each click finishes its saving and planning on the main looper.
                background = CoroutineScope(Dispatchers.Main.immediate), saving = Dispatchers.Main.immediate,
            ),
        )
        // Waits for the Dismiss button before the first Later click, so the sort acts on a list
        // that has loaded.
        screen.waitForText("Dismiss")
        screen.click("Later")
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Robolectric only records the request, so the denial is delivered by hand and the main
        // looper is idled to let the model react.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        Screen.idle()
        screen.click("Later")
        // assertSame on the recorded request shows that the second click made no new request.
        assertSame("asked once", asked, shadowOf(screen.activity).lastRequestedPermission)

        // Granted later in the system settings: the next sort plans the first free morning.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // This third sort runs with the permission held, so it plans the wake-up.
        screen.click("Later")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The read entry written above holds 11 March in the ledger, so 12 March is the first free
        // morning.
        assertEquals(Instant.parse("2025-03-12T00:00:00Z").toEpochMilli(), alarm.triggerAtTime) // 09:00 Tokyo

        alarms.fireAlarm(alarm)
        Screen.idle()
        // single() also fails unless exactly one notification was posted.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
    }

    @Test
    fun receiverPostsNothingWhileNotificationsAreOff() {
        notifications.setNotificationsEnabled(false)
        NoticeReceiver().onReceive(app, Intent())
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
