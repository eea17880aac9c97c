/*
 * Checks that AppMarker.write creates the missing folder and its marker file, replaces the marker
 * on a second write, and returns false when the target is not a folder.
 */
package com.bradania.scout.core

import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AppMarkerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun writesTheMarkerIntoTheFolderAndReportsFailure() {
        val root = tmp.root
        val folder = root.resolve("Family")
        assertTrue(AppMarker.write(folder, "1.0.0", Instant.parse("2024-05-01T09:00:00.750Z")))
        assertTrue(AppMarker.write(folder, "1.0.1", Instant.parse("2024-05-02T09:00:00Z")))
        // After two writes the folder holds a single file, because the second write replaces the
        // first.
        assertEquals(listOf(AppMarker.FILE_NAME), folder.list()!!.toList())
        assertEquals(
            AppMarker.Content("scout", "1.0.1", "2024-05-02T09:00:00Z"),
            Json.decodeFromString(AppMarker.Content.serializer(), folder.resolve(AppMarker.FILE_NAME).readText()),
        )

        val notAFolder = root.resolve("file").apply { writeText("x") }
        // The target is an existing regular file, so the write reports false instead of throwing.
        assertFalse(AppMarker.write(notAFolder, "1.0.0"))
    }
}
