/*
 * Runs ScoutModel on AndroidPlatform with DiscoveryEngineSource over a works-file transport and a
 * shadowed network. Each test builds the model inside runBlocking, refreshes once on an unmetered
 * network, then inspects the ranked records, the reasons given and the transport's request log.
 * The clock is a var that the tests move forward to check that a stored batch is reused and that a
 * scan on a metered network is deferred.
 */
package com.bradania.scout.core

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.bradania.discovery.Works
import com.bradania.family.Catalogue
import com.bradania.family.Paper
import com.bradania.scout.android.AndroidPlatform
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.ScoutModel
import com.bradania.stubs.openalex.WorksFileOpenAlexTransport
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 6: ScoutModel on AndroidPlatform with the live engine over the OpenAlex stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryEngineSourceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A var read through lambdas, so moving it changes what the model and the source see on their
     * next call.
     */
    private var now = Instant.parse("2025-06-01T08:00:00Z")
    /**
     * Its received list records every request, and the tests count those requests.
     */
    private val transport = WorksFileOpenAlexTransport(Works.file(Files.createTempDirectory("works").toFile()))

    /**
     * highlights only sets how many highlights the paper has, numbered from 1, and only A1 has
     * any.
     */
    private fun paper(id: String, title: String, doi: String, highlights: Int) = Paper(
        id, id, "", title, listOf("Byron, Ada"), 2019, null, List(highlights) { Paper.Highlight(it + 1, "h") },
        emptyList(), "bradania-zotero://open?doc=$id&page=1", "personal", doi = doi,
    )

    private val catalogue = Catalogue(
        edition = "zotero", updatedAt = now,
        papers = listOf(
            paper("A1", "Alpha paper", Works.ALPHA, 3),
            paper("B1", "Beta paper", Works.BETA, 0),
            paper("G1", "Gamma paper", Works.GAMMA, 0),
        ),
    )

    /** The device's network, read by AndroidPlatform.networkPath. */
    private fun network(unmetered: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Internet and validated are always set, and not-metered is added only for an unmetered
        // network. The capabilities are then bound to the active network.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    /** A model that has refreshed once on an unmetered network; [check] runs in the same scope. */
    private fun refreshed(check: suspend CoroutineScope.(ScoutModel) -> Unit) = runBlocking {
        network(unmetered = true)
        val platform = AndroidPlatform(context, LaunchOptions.NONE)
        // background is the runBlocking scope, so any work the model launches belongs to this
        // blocking call.
        val model = ScoutModel(
            platform,
            source = DiscoveryEngineSource.make(platform.appFolder, { null }, { platform.networkPath() }, transport) { now },
            readerCatalogues = { listOf(catalogue) },
            now = { now },
            zone = { ZoneOffset.UTC },
            background = this,
            checkUpdates = false,
        )
        model.refresh()
        check(model)
    }

    /**
     * Covers all stored records, not just today's three.
     */
    private val ScoutModel.pool get() = state.records.map { it.candidate.title }

    @Test
    fun refreshShowsCitingWorksRankedWithWhy() = refreshed { model ->
        assertEquals(ScoutModel.Phase.READY, model.phase)
        // The work citing both library papers ranks first. Of the two works citing only Beta, the
        // older one is left out of today's three.
        assertEquals(listOf("Cites both", "Cites alpha", "Cites beta, newer"), model.todayRecords.map { it.candidate.title })
        assertEquals(
            listOf("Cites Alpha paper and Beta paper", "Cites Alpha paper", "Cites Beta paper"),
            model.todayRecords.map { model.why(it) },
        )
        // Record ids are the works' DOIs.
        assertEquals(listOf("10.2000/both", "10.2000/alpha", "10.2000/beta-new"), model.todayRecords.map { it.id })
        assertEquals(listOf("Cites both", "Cites alpha", "Cites beta, newer", "Cites beta, older"), model.pool)
    }

    @Test
    fun refreshInsideTheIntervalReusesTheStoredBatch() = refreshed { model ->
        val asked = transport.received.size
        // One hour later is still inside the interval, so the forced refresh sends nothing.
        now = now.plusSeconds(3_600)
        model.refresh(force = true)
        assertEquals(asked, transport.received.size)
        // The never-shown fourth work stays: the source answered with the stored batch, not nothing.
        assertEquals(listOf("Cites both", "Cites alpha", "Cites beta, newer", "Cites beta, older"), model.pool)
    }

    @Test
    fun meteredNetworkDefersTheScanAndKeepsThePool() = refreshed { model ->
        val asked = transport.received.size
        val pool = model.pool
        now = now.plusSeconds(2 * 86_400)  // the engine is due again
        network(unmetered = false)
        model.refresh(force = true)
        assertEquals(asked, transport.received.size)
        // The pool and today's three both survive the deferred scan.
        assertEquals(pool, model.pool)
        assertEquals(3, model.todayRecords.size)

        network(unmetered = true)
        model.refresh(force = true)
        assertTrue(transport.received.size > asked)  // the deferred scan runs once the network allows it
    }
}
