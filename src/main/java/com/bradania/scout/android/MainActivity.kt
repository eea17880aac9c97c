/*
 * Shows the process-wide ScoutModel from Models on screen and connects its AndroidPlatform to
 * activity-only services: notification permission requests, back handling, system bar styling and
 * family-change watching. onCreate has to assign model and platform before anything reads them.
 * onDestroy then removes the permission hook, because the platform is held by the shared model and
 * lives longer than this activity.
 */
package com.bradania.scout.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.ScoutApp
import com.bradania.scout.ui.ScoutModel
import com.bradania.scout.ui.StoreScene

/** Hosts the Compose UI. */
class MainActivity : ComponentActivity() {
    private lateinit var model: ScoutModel
    private lateinit var platform: AndroidPlatform

    /**
     * The launcher is registered as a field initializer because registration must happen before
     * the activity starts. The callback ignores whether permission was granted and only reports
     * that an answer came back.
     */
    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            platform.notices.answered()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch options take effect only for the first activity in a process. Later
        // activities get the existing model, and their intent extras are ignored.
        model = Models.get(applicationContext, debugLaunch(intent))
        platform = model.platform as AndroidPlatform
        model.languagesChanged()
        platform.notices.request = {
            permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // The callback starts disabled so back behaves normally. The snapshotFlow below turns it
        // on only while a sheet-like view is showing.
        val back = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() { model.closeTopSheet() }
        }
        onBackPressedDispatcher.addCallback(this, back)

        setContent {
            val dark = isSystemInDarkTheme()
            // This effect is keyed on dark, so the system bar colours are restyled each time the
            // system theme flips.
            LaunchedEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                    navigationBarStyle = SystemBarStyle.auto(LIGHT_SCRIM, DARK_SCRIM) { dark },
                )
            }
            LaunchedEffect(Unit) {
                // The flow emits again each time the value read here changes. Collecting it keeps
                // back.isEnabled in step with the model.
                snapshotFlow {
                    model.showsLater || model.showsAbout || model.missingHandoff != null
                }.collect { back.isEnabled = it }
            }
            // Refresh the model whenever the platform reports a family change; stop watching on dispose.
            DisposableEffect(Unit) {
                val watch = platform.watchFamily { model.launch { refresh() } }
                onDispose { watch.close() }
            }
            ScoutApp(model, dark = dark)
        }
    }

    override fun onDestroy() {
        // This check is needed because onDestroy can run when onCreate failed before platform was
        // assigned.
        if (::platform.isInitialized) platform.notices.request = null
        super.onDestroy()
    }

    /** Reset/demo/fixture switches, honoured in debuggable builds only. */
    private fun debugLaunch(intent: Intent?): LaunchOptions =
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 || intent == null) {
            LaunchOptions.NONE
        } else LaunchOptions(
            reset = intent.getBooleanExtra("reset", false),
            demo = intent.getBooleanExtra("demo", false),
            fixture = intent.getBooleanExtra("fixture", false),
            skipWelcome = intent.getBooleanExtra("skipWelcome", false),
            scene = StoreScene.of(intent.getStringExtra("scene")),
        )

    private companion object {
        val LIGHT_SCRIM = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
        val DARK_SCRIM = Color.argb(0x80, 0x1B, 0x1B, 0x1B)
    }
}
