package com.bradania.scout.ui

import com.bradania.discovery.FollowUpNetworkPath
import com.bradania.discovery.Rfc3986
import com.bradania.family.Catalogue
import com.bradania.scout.core.CatalogueStore
import com.bradania.scout.core.ClientInfo
import com.bradania.scout.core.FamilyFiles
import com.bradania.scout.core.MorningNotices
import com.bradania.scout.core.ReaderApp
import com.bradania.scout.core.TelemetrySink
import com.bradania.scout.core.Texts
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Platform SPI — only platform specifics, no product logic.
 */
interface Platform {
    val name: String

    /**
     * AppUpdateModel.PrefsStore reads and writes its four update keys through this.
     */
    val prefs: Prefs

    /** OS language tags. */
    val languages: List<String>

    /**
     * Defaults to the all-off options, so a platform overrides this only when a launch switches
     * something.
     */
    val launch: LaunchOptions
        get() = LaunchOptions.NONE

    /** The base URL of the backend. */
    val apiBase: String
        get() = "https://app.example"

    /** Opens an http(s) link. */
    fun openUrl(url: String)

    /** Whether the platform can open this URL. */
    fun canOpen(url: String): Boolean

    /** A document's reader-app page for this platform. */
    fun readerPage(app: ReaderApp): String

    /** Reader page label — by default the texts' web label for the app. */
    fun readerPageLabel(app: ReaderApp, texts: Texts): String = texts.readerWeb(app)

    /** Installed presence of one reader app — by default whether its app URL can be opened. */
    fun readerInstalled(app: ReaderApp): Boolean = canOpen(app.appUrl)

    /** Opens a reader app — by default through [openReader] with its app URL. */
    fun openReaderApp(app: ReaderApp) {
        // The Boolean from openReader is dropped here. A caller of openReaderApp never learns
        // whether the OS handed the link on.
        openReader(app.appUrl)
    }

    /**
     * Opens a reader link. True when the OS handed the link on.
     */
    fun openReader(url: String): Boolean

    /**
     * The link that has [app] add the paper with this lookup [doi], for a paper the library lacks —
     * by default the app URL's `add?doi=` with the DOI percent-encoded.
     */
    fun readerLink(app: ReaderApp, doi: String): String = "${app.appUrl}add?doi=${Rfc3986.encoded(doi)}"

    /** A day in the locale's full date format. */
    fun formatDay(day: LocalDate, locale: Locale): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale).format(day)

    /** The client facts of this installation. */
    val client: ClientInfo

    /** The family's file access. */
    val familyFiles: FamilyFiles

    /** The reader catalogues the family files expose. */
    fun readCatalogues(): List<Catalogue> = CatalogueStore.load(familyFiles)

    /** The platform's title translator — null where none is available. */
    val titleTranslator: TitleTranslator? get() = null

    /** The platform's app folder. */
    val appFolder: File

    /** True in release builds. */
    val isRelease: Boolean

    /** The platform crash reporter, if any. */
    val crashReporting: CrashReporting? get() = null

    /** Observes changes of the family's files; null where the platform cannot. */
    fun watchFamily(onChange: () -> Unit): AutoCloseable? = null

    /** The platform notice service, if any. */
    val notices: MorningNotices? get() = null

    /** True for sideloaded installs. */
    val sideload: Boolean get() = false

    /** The TelemetryDeck app ID, if any. */
    val telemetryDeckAppId: String? get() = null

    /** The build's telemetry sink. Default: none. */
    val telemetrySink: TelemetrySink? get() = null

    /** Debug flag for observability. Default = off. */
    val observabilityDebug: Boolean get() = false

    /**
     * Current network path for downloads and background runs. Default: unmetered.
     */
    suspend fun networkPath(): FollowUpNetworkPath =
        FollowUpNetworkPath.UNMETERED
}
