/*
 * Checks AppUpdatePolicy.decide against a minimum of version 1.2, build 5 and a latest of version
 * 1.10.0, build 9.
 */
package com.bradania.scout.core

import com.bradania.scout.core.AppUpdatePolicy.Decision
import com.bradania.scout.core.AppUpdatePolicy.Kind
import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdatePolicyTest {
    @Test
    fun belowTheMinimumRequiresBelowTheLatestOffersElseNothing() {
        val url = "https://vendor.example/download/android/scout"
        val info = AppUpdateInfo(minimumVersion = "1.2", minimumBuild = 5, latestVersion = "1.10.0", latestBuild = 9, url = url)
        fun kind(version: String, build: Int?) = AppUpdatePolicy.decide(info, version, build).kind

        // A version below the minimum requires an update, whatever its build.
        assertEquals(Kind.REQUIRED, kind("1.1.9", 20))
        // The version equals the latest, but build 4 is below the minimum build of 5.
        assertEquals(Kind.REQUIRED, kind("1.10.0", 4))
        assertEquals(Kind.AVAILABLE, kind("1.9", 9)) // 9 < 10, compared as numbers
        assertEquals(Kind.AVAILABLE, kind("1.10", 8))
        assertEquals(Kind.NONE, kind("1.10.0", 9))
        assertEquals(Kind.NONE, kind("2.0", null)) // an unknown build is below no build
        // AppUpdateInfo.NONE decides nothing, even for a very old version.
        assertEquals(Kind.NONE, AppUpdatePolicy.decide(AppUpdateInfo.NONE, "0.1", 1).kind)
        assertEquals(Decision(Kind.AVAILABLE, "1.10.0", url), AppUpdatePolicy.decide(info, "1.9", 9))
    }
}
