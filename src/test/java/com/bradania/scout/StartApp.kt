package com.bradania.scout

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: launches MainActivity under Robolectric, the app's Android host here, and prints
 * what the first screen shows (`mvn -q test -Dtest=StartApp`).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val screen = Screen.launch()
        screen.waitFor("the first screen") { screen.texts().isNotEmpty() }
        println(screen.texts().joinToString("\n", "--- Scout ---\n", "\n-------------"))
    }
}
