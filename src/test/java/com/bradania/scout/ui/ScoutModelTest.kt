/*
 * Drives ScoutModel on the Android platform with a fixture candidate source, a fixed clock and
 * UTC, and a catalogue list the test swaps between refreshes. The model moves from no catalogue
 * into the sample, and a real catalogue ends the sample and deletes its state file. A catalogue
 * without DOIs then gives the no-identifiers phase, and one with a DOI gives three picks.
 */
package com.bradania.scout.ui

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import com.bradania.scout.android.AndroidPlatform
import com.bradania.scout.core.FixtureCandidateSource
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The model over the Android platform, with the reader's catalogues given directly. */
@RunWith(RobolectricTestRunner::class)
class ScoutModelTest {
    private val now = Instant.parse("2026-03-02T08:00:00Z")

    @Test
    fun aRealCatalogueEndsTheSampleAndNeedsIdentifiers() = runBlocking {
        val own = Catalogue(edition = "zotero", updatedAt = now, papers = listOf(
            Paper("P1", "p1", "", "My own paper", listOf("Doe, Jane"), 2020, null, emptyList(), emptyList(),
                "bradania-zotero://open?doc=P1&page=1", "personal", doi = "10.1234/own"),
        ))
        // The lambda below reads this var on every refresh, so reassigning it changes what the
        // next refresh sees.
        var shelf = emptyList<Catalogue>()
        val platform = AndroidPlatform(RuntimeEnvironment.getApplication(), LaunchOptions.NONE)
        // The fixed clock and UTC keep the day's pick the same on every run.
        val model = ScoutModel(platform, FixtureCandidateSource { now }, { shelf }, now = { now }, zone = { ZoneOffset.UTC })

        model.refresh()
        // With an empty shelf there is no catalogue to read.
        assertEquals(ScoutModel.Phase.NO_CATALOGUE, model.phase)
        model.startSample()
        assertTrue(model.inSampleMode)
        assertEquals(ScoutModel.Phase.READY, model.phase)

        // A real catalogue whose papers have no DOI still ends the sample, but leaves nothing to
        // search from.
        shelf = listOf(own.copy(papers = own.papers.map { it.copy(doi = null) }))
        model.refresh()
        assertFalse(model.inSampleMode)
        assertFalse(File(platform.appFolder, ScoutModel.SAMPLE_STATE_FILE).exists())
        assertEquals(ScoutModel.Phase.NO_IDENTIFIERS, model.phase)

        shelf = listOf(own)
        model.refresh()
        assertEquals(ScoutModel.Phase.READY, model.phase)
        // With the DOI restored, the fixture source gives candidates, three are picked, and the
        // why line names the citing seed by title.
        assertEquals(3, model.todayRecords.size)
        assertEquals("Cites My own paper", model.why(model.todayRecords[0]))
        // Real state goes to STATE_FILE; the sample file was deleted above.
        assertTrue(File(platform.appFolder, ScoutModel.STATE_FILE).isFile)
    }
}
