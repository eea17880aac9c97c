/*
 * Implements Platform on Android by wrapping Context services: package lookups, view intents,
 * shared preferences, the system locale list and connectivity. Reader links go through
 * ReaderApp.ofUrl to find the reader's package. canOpen checks that the reader is installed and
 * that it has a matching activity. The open methods build NEW_TASK intents and pass them to start,
 * which turns a missing handler or a permission failure into false. Client info is read once at
 * construction, while languages and network state are read again on each use.
 */
package com.bradania.scout.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.LocaleList
import android.text.format.DateFormat
import com.bradania.discovery.FollowUpNetworkPath
import com.bradania.scout.core.ClientInfo
import com.bradania.scout.core.ReaderApp
import com.bradania.scout.core.Texts
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.Platform
import com.bradania.scout.ui.Prefs
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class AndroidPlatform(private val context: Context, override val launch: LaunchOptions) : Platform {
    override val isRelease: Boolean = true

    /**
     * Any caller can read this, but only this class can change it.
     */
    override var observabilityDebug: Boolean = false
        private set

    /**
     * With sideload true, readerPage and readerPageLabel take the download-page branch rather than
     * the Play listing.
     */
    override val sideload = true

    /** A non-blank TelemetryDeck App ID, or null. */
    override val telemetryDeckAppId = "YOUR-TELEMETRYDECK-APP-ID".takeIf { it.isNotBlank() }

    override val name = "android"

    /** The backend; the `scout.apiBase` system property points it at another server. */
    override val apiBase: String = System.getProperty("scout.apiBase") ?: super.apiBase

    /**
     * Built once at construction. A null versionName shows as "?", and the build number is the
     * long version code written as a decimal string.
     */
    override val client = run {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        ClientInfo(
            "android",
            info.versionName ?: "?",
            info.longVersionCode.toString(),
        )
    }

    override val telemetrySink = AndroidTelemetryDeck(context)
    /**
     * Property initialisers run top to bottom, so client and isRelease must be declared above this
     * line to be set when it runs.
     */
    override val crashReporting = AndroidCrashReporting(context, client, isRelease)
    override val notices = AndroidNotices(context)

    override val prefs = object : Prefs {
        private val sp = context.getSharedPreferences("bradania-scout", Context.MODE_PRIVATE)
        override fun string(key: String) = sp.getString(key, null)
        override fun putString(key: String, value: String?) {
            // A null value removes the key instead of storing null. apply() writes in the
            // background.
            sp.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
    }

    /**
     * resolve only builds the path and does not create the directory.
     */
    override val appFolder: File = context.filesDir.resolve("scout")
    override val familyFiles = ProviderFamilyFiles(context)

    override fun watchFamily(onChange: () -> Unit) = familyFiles.watch(onChange)

    /**
     * Recomputed on every read, so a change to the system languages is picked up. Tags come in the
     * user's preference order.
     */
    override val languages: List<String>
        get() {
            val locales = LocaleList.getDefault()
            return List(locales.size()) { locales[it].toLanguageTag() }
        }

    /**
     * Only checks that the package exists; flag 0 requests no extra details.
     */
    private fun installed(app: ReaderApp) = try {
        context.packageManager.getPackageInfo(app.androidPackage, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    override fun canOpen(url: String): Boolean {
        val app = ReaderApp.ofUrl(url) ?: return false
        if (!installed(app)) return false
        // A URL equal to the app's appUrl is accepted as soon as the reader is installed. Any
        // other URL needs an activity in that package that handles ACTION_VIEW for it.
        if (url == app.appUrl) return true
        // Only activities in the reader's own package count.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.androidPackage)
        return context.packageManager.queryIntentActivities(open, 0).isNotEmpty()
    }

    /**
     * No installation check here; a missing package makes start return false.
     */
    override fun openReader(url: String): Boolean {
        val app = ReaderApp.ofUrl(url) ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(app.androidPackage)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(intent)
    }

    override fun readerInstalled(app: ReaderApp) = installed(app)

    override fun openReaderApp(app: ReaderApp) {
        // Returns quietly when the package has no launch intent.
        val intent = context.packageManager.getLaunchIntentForPackage(app.androidPackage)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return
        start(intent)
    }

    override fun readerPage(app: ReaderApp): String =
        if (sideload) app.downloadUrl("android") else app.playUrl

    override fun readerPageLabel(app: ReaderApp, texts: Texts): String =
        if (sideload) texts.readerWeb(app) else texts.readerPlay(app)

    override fun openUrl(url: String) {
        // A Play Store link is tried in the Play Store app first; fall back to the browser.
        val appPackage = url.removePrefix("https://play.google.com/store/apps/details?id=")
            .takeIf { it != url }
        if (appPackage != null) {
            val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackage"))
                .setPackage(PLAY_STORE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (start(market)) return
        }
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Attempts to start [intent]; true if an app accepted it (false when none can). */
    private fun start(intent: Intent): Boolean = try {
        // Callers add FLAG_ACTIVITY_NEW_TASK because starting an activity from a non-Activity
        // context needs it.
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    override fun formatDay(day: LocalDate, locale: Locale): String =
        // Best-match pattern: Android's localised month names and date order.
        runCatching {
            DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(locale, "MMMMEEEEd"),
                locale,
            ).format(day)
        }.getOrElse { super.formatDay(day, locale) }

    // Current network state of the device.
    override suspend fun networkPath(): FollowUpNetworkPath {
        // A missing service or no active network both give an all-false path: not satisfied, not
        // expensive and not constrained.
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return FollowUpNetworkPath(false, false, false)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            ?: return FollowUpNetworkPath(false, false, false)
        // Satisfied requires a validated internet connection, so a network behind a captive portal
        // reports false. Expensive means the network is metered.
        return FollowUpNetworkPath(
            isSatisfied = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            isExpensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            // Data Saver is on for this app.
            isConstrained = cm.restrictBackgroundStatus ==
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED,
        )
    }

    private companion object {
        /**
         * Play Store app package, used to pin the market intent to that app.
         */
        const val PLAY_STORE = "com.android.vending"
    }
}
