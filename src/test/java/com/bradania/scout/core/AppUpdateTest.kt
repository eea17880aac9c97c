/*
 * Checks which page AppUpdate.target opens for an update. The choice depends on the platform, on
 * whether the Android app came from Play and, on macOS, on the architecture.
 */
package com.bradania.scout.core

import com.bradania.scout.core.AppUpdate.ANDROID_DOWNLOAD
import com.bradania.scout.core.AppUpdate.MAC_DOWNLOAD
import com.bradania.scout.core.AppUpdate.MAC_INTEL_DOWNLOAD
import com.bradania.scout.core.AppUpdate.PLAY
import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdateTest {
    @Test
    fun updateOpensOnlyAnAllowedPageElseTheOwnDownloadPage() {
        val page = "https://vendor.example/download/scout-2"
        // A sideloaded Android: own https pages; Play links become the website's APK page.
        assertEquals(page, AppUpdate.target(page, "android", sideload = true))
        assertEquals(ANDROID_DOWNLOAD, AppUpdate.target(PLAY, "android", sideload = true))
        // Each of these falls back: no page, plain http, an explicit port, user info, another host
        // and a space in the path.
        for (refused in listOf(null, "http://vendor.example/x", "https://vendor.example:443/x",
            "https://a@vendor.example/x", "https://dl.vendor.example/x", "https://vendor.example/a b")) {
            assertEquals("$refused", ANDROID_DOWNLOAD, AppUpdate.target(refused, "android", sideload = true))
        }
        // From Play: Play only. Desktop: own https pages, by architecture on a Mac.
        assertEquals("market://details?id=x", AppUpdate.target("market://details?id=x", "android", sideload = false))
        // From Play, a web page is replaced with the PLAY address.
        assertEquals(PLAY, AppUpdate.target(page, "android", sideload = false))
        assertEquals(page, AppUpdate.target(page, "macos", sideload = false))
        assertEquals(MAC_INTEL_DOWNLOAD, AppUpdate.target(PLAY, "macos", sideload = false, arch = "x86_64"))
        // With no page on an arm64 Mac, the Mac download page is used.
        assertEquals(MAC_DOWNLOAD, AppUpdate.target(null, "macos", sideload = false, arch = "arm64"))
    }
}
