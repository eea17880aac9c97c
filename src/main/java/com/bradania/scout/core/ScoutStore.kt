package com.bradania.scout.core

import java.io.File
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Scout's state file plus best-effort publishing of the discovery mirror.
 *
 * Failures while writing either file are swallowed: the family mirror never breaks the product.
 */
class ScoutStore(
    val stateFile: File,
    val family: FamilyFiles?,
) {
    /**
     * A missing, unreadable or undecodable state file all yield a default ScoutState, so a corrupt
     * file resets state rather than failing load.
     */
    fun load(): ScoutState = runCatching {
        if (stateFile.isFile) JSON.decodeFromString<ScoutState>(stateFile.readText()) else null
    }.getOrNull() ?: ScoutState()

    fun save(state: ScoutState, library: LibraryIndex, now: Instant) {
        // A failed state write is ignored and the mirror is still attempted.
        runCatching { writeWhole(stateFile, JSON.encodeToString(state)) }
        val mirror = family ?: return
        runCatching {
            val file = DiscoverFile.make(state, library, now)
            // Skip the write when the stored mirror differs from this one only by `updatedAt`.
            val existingText = mirror.read(DiscoverFile.FILE_NAME)
            if (existingText != null) {
                val existingFile = runCatching { DiscoverFile.decode(existingText) }.getOrNull()
                // The check is against the stored text exactly, so any other difference in
                // encoding still forces a rewrite.
                if (existingFile != null &&
                    file.copy(updatedAt = existingFile.updatedAt).encode() == existingText
                ) {
                    return@runCatching
                }
            }
            mirror.write(DiscoverFile.FILE_NAME, file.encode())
        }
    }

    companion object {
        /**
         * State files carrying keys ScoutState does not declare still decode instead of falling
         * back to defaults.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
