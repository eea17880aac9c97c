/*
 * Launches the app under Robolectric against a local AppUpdateServer. The server serves an update
 * document written to a temp file and reads it afresh on each request, so serve can change the
 * answer between launches. The update entry sits under "scout-android". The linux entry's high
 * minimum must not affect the Android app.
 */
package com.bradania.scout.ui

import android.content.Context
import com.bradania.scout.Screen
import com.bradania.scout.core.AppUpdate
import com.bradania.stubs.appupdate.AppUpdateServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 14: the update gate, from the stand-in update server through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Deleted in close as well; deleteOnExit only backs that up.
     */
    private val document = File.createTempFile("app-update", ".json").apply { deleteOnExit() }
    /**
     * Started at construction on a free port, so apiBase can be read in launch.
     */
    private val server = AppUpdateServer(document).start()

    /** The installed app is 1.0.0, build 2. */
    private fun serve(entry: String) =
        document.writeText("""{"platforms": {"scout-android": {$entry}, "scout-linux": {"minimumVersion": "9.0"}}}""")

    private fun launch(): Screen {
        // Must be set before launch so the app's update check goes to this server; close clears it
        // again.
        System.setProperty("scout.apiBase", server.apiBase)
        return Screen.launch()
    }

    @After
    fun close() {
        System.clearProperty("scout.apiBase")
        server.close()
        document.delete()
    }

    @Test
    fun belowTheMinimumBlocksTheAppWithTheDocumentsMessage() {
        // 1.0.1 is above the installed 1.0.0, so the app is blocked before the welcome, with the
        // document's English message.
        serve(""""minimumVersion": "1.0.1", "message": {"en": "Scout 1.0 has retired."}""")
        val screen = launch()
        screen.waitForText("Scout 1.0 has retired.")
        assertTrue(screen.shows("Update Scout"))
        assertFalse(screen.shows("Welcome to Scout"))
    }

    @Test
    fun newerVersionOffersANoticeThatLaterDismissesForItsVersionOnly() {
        // A minimum build of 2 equals the installed build, so nothing is blocked; 1.2.0 is newer,
        // so a notice is shown.
        serve(""""minimumBuild": 2, "latestVersion": "1.2.0"""")
        var screen = launch()
        screen.waitForText("Scout 1.2.0 is available.")
        screen.click("Later")
        assertFalse(screen.shows("is available"))

        // A day later a newer version is out: only 1.2.0 was dismissed. Its link is not an
        // allowed one, so the app's own download page opens instead.
        serve(""""latestVersion": "1.3.0", "url": "https://vendor.example.test/scout.apk"""")
        // Removing the stored time of the last check lets the next launch fetch the changed
        // document.
        RuntimeEnvironment.getApplication().getSharedPreferences("bradania-scout", Context.MODE_PRIVATE)
            .edit().remove(AppUpdateModel.PrefsStore.CHECKED_AT).commit()
        screen = launch()
        screen.waitForText("Scout 1.3.0 is available.")
        screen.click("Update")
        assertFalse(screen.shows("is available"))
        // The intent Update started must carry the app's own download page, not the served url.
        assertEquals(AppUpdate.ANDROID_DOWNLOAD, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
