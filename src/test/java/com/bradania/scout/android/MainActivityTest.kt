/*
 * Checks MainActivity through the Screen helper. A first launch builds one shared ScoutModel,
 * records the first-launch time and shows the welcome. System back closes stacked sheets one at a
 * time before it finishes the activity. The launch extras demo, skipWelcome, scene and reset take
 * effect only when the application is flagged debuggable.
 */
package com.bradania.scout.android

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import com.bradania.scout.Screen
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.Settings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 11 and 19: the start, system back and the debug launch switches. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchBuildsTheModelAndShowsTheWelcome() {
        val screen = Screen.launch()
        assertTrue(screen.shows("Welcome to Scout"))
        val model = Models.get(app, LaunchOptions.NONE)
        assertTrue(model.platform is AndroidPlatform)
        // A second get with other options returns the instance already built, so different options
        // do not create a new model.
        assertSame(model, Models.get(app, LaunchOptions(demo = true)))
        assertTrue(app.getSharedPreferences("bradania-scout", Context.MODE_PRIVATE).contains(Settings.FIRST_LAUNCH_AT))
    }

    @Test
    fun backClosesTheTopSheetThenGoesToTheSystem() {
        // No reader app resolves, so Read parks the paper and opens the missing-handoff sheet.
        shadowOf(app).checkActivities(true)
        // Marks the welcome as seen, so this launch skips it.
        app.getSharedPreferences("bradania-scout", Context.MODE_PRIVATE).edit().putString(Settings.WELCOME_SEEN, "true").commit()
        val screen = Screen.launch()
        screen.waitForText("Try the sample")
        screen.click("Try the sample")
        screen.waitForText("Dismiss")
        // Opens three sheets on top of each other: About, then the later list, then the
        // missing-handoff sheet that Read brings up.
        screen.click("About Scout")
        screen.click("Later (0)")
        screen.click("Read")
        screen.waitForText("No reader app")
        // Each press goes through the dispatcher like a system back, then idles so the screen
        // settles before the next assertion.
        val back = { screen.activity.onBackPressedDispatcher.onBackPressed(); Screen.idle() }

        back()
        assertFalse(screen.shows("No reader app"))
        // The later sheet is recognised by a Later text directly followed by Close.
        assertTrue(screen.texts().windowed(2).contains(listOf("Later", "Close")))
        back()
        assertFalse(screen.texts().windowed(2).contains(listOf("Later", "Close")))
        assertTrue(screen.shows("Your library stays on this device"))
        assertFalse(screen.activity.isFinishing)
        back()
        assertFalse(screen.shows("Your library stays on this device"))
        assertFalse(screen.activity.isFinishing)
        // With every sheet closed, the fourth press reaches the system and finishes the activity.
        back()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun debugSwitchesOnlyInDebuggableBuilds() {
        val switches = mapOf("demo" to true, "skipWelcome" to true, "scene" to "about")
        // A release build: the extras are ignored.
        Screen.newProcess()
        // Clears FLAG_DEBUGGABLE and keeps every other flag.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("demo", true).putExtra("skipWelcome", true).putExtra("scene", "about")
        // Built with Robolectric from an explicit intent that carries the same extras as switches.
        val release = Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        Screen.idle()
        assertTrue(release.shows("Welcome to Scout"))
        assertFalse(release.shows("Your library stays on this device"))

        // Map plus overrides: reset is added and scene becomes done, while the last launch keeps
        // scene about from switches.
        val done = Screen.launch(switches + mapOf("reset" to true, "scene" to "done"))
        done.waitForText("All sorted")
        assertFalse(done.shows("Welcome to Scout"))
        val later = Screen.launch(switches + mapOf("reset" to true, "scene" to "later"))
        later.waitFor("the later sheet") { later.texts().windowed(2).contains(listOf("Later", "Close")) }
        assertFalse(later.shows("Nothing saved for later"))
        val about = Screen.launch(switches + ("reset" to true))
        about.waitForText("Your library stays on this device")
    }
}
