/*
 * Exercises how Scout reads reader catalogues through a ContentProvider. A ReaderFamilyProvider is
 * registered under an authority and installed as a package without signatures. The resolver serves
 * its catalogue to any caller, yet ProviderFamilyFiles returns null for it. A second test reads
 * the provider's folder directly and checks that publishing a catalogue there refreshes a running
 * screen.
 */
package com.bradania.scout.android

import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import com.bradania.family.FamilyLayout
import com.bradania.reader.ReaderFamilyProvider
import com.bradania.scout.Screen
import com.bradania.scout.core.CatalogueStore
import com.bradania.scout.core.DemoLibrary
import com.bradania.scout.core.FixtureCandidateSource
import com.bradania.scout.core.FolderFamilyFiles
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.ScoutModel
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderFamilyFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val authority = "com.bradania.zotero.family"
    /**
     * Encoded once, so the served bytes can be compared with exactly what was published.
     */
    private val catalogue = DemoLibrary.catalogue(Instant.parse("2025-03-10T07:30:00Z")).encode()

    @Test
    fun providerOfAPackageNotSignedWithAPinnedCertificateIsRefused() {
        val info = ProviderInfo().apply {
            this.authority = this@ProviderFamilyFilesTest.authority
            packageName = "com.bradania.zotero"
            name = ReaderFamilyProvider::class.java.name
        }
        Robolectric.buildContentProvider(ReaderFamilyProvider::class.java).create(info)
        // Installing the package lets resolveContentProvider name its owner, and this PackageInfo
        // carries no signing data.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.bradania.zotero"
            providers = arrayOf(info)
        })
        ReaderFamilyProvider.publish(app, authority, FamilyLayout.catalogue("zotero"), catalogue)

        // The provider resolves to the reader's package and serves the catalogue to anyone...
        assertEquals("com.bradania.zotero", app.packageManager.resolveContentProvider(authority, 0)?.packageName)
        // The path names the file that publish wrote under the FamilyLayout.catalogue name above.
        val served = app.contentResolver.openInputStream(Uri.parse("content://$authority/catalogue-zotero.json"))
        assertEquals(catalogue, served!!.use { it.readBytes().decodeToString() })
        // ...but Scout does not read it from a package without Zotero's pinned signature.
        assertNull(ProviderFamilyFiles(app).catalogue("zotero"))
    }

    /** Job 15's watch through the screen; the catalogue is read without the trust check. */
    @Test
    fun changeOnAWatchedProviderRefreshesTheScreen() {
        val served = FolderFamilyFiles(ReaderFamilyProvider.folder(app, authority))
        val screen = Screen.launch(
            ScoutModel(
                AndroidPlatform(app, LaunchOptions(skipWelcome = true)), FixtureCandidateSource(),
                { CatalogueStore.load(served) }, checkUpdates = false,
            ),
        )
        // Nothing has been published yet, so the folder is empty and the screen shows the
        // empty-library text.
        screen.waitForText("No library yet")
        ReaderFamilyProvider.publish(app, authority, FamilyLayout.catalogue("zotero"), catalogue)
        // The screen reaching Dismiss shows that the change was noticed without a manual refresh.
        screen.waitForText("Dismiss")
    }
}
