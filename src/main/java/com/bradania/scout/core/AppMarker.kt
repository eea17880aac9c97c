package com.bradania.scout.core

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A tiny marker file naming this edition, written into a family folder.
 * Best-effort and non-fatal: a failed write returns false instead of throwing.
 */
public object AppMarker {

    /**
     * Every write targets this one fixed name, so a folder holds at most one marker from this
     * edition.
     */
    public const val FILE_NAME: String = "app-scout.json"
    public const val EDITION: String = "scout"

    @Serializable
    public data class Content(
        val edition: String,
        val version: String,
        val writtenAt: String,
    )

    private val json = Json { encodeDefaults = true }

    /** The marker's JSON text. Pure: the version and instant are passed in, so it is testable. */
    public fun text(version: String, now: Instant): String =
        json.encodeToString(
            Content(EDITION, version, now.truncatedTo(ChronoUnit.SECONDS).toString()),
        )

    /** Write the marker into [familyFolder], replacing any previous one. True on success. */
    public fun write(
        familyFolder: File,
        version: String,
        now: Instant = Instant.now(),
    ): Boolean =
        runCatching {
            // runCatching turns any failure from resolving, encoding or writing into false, so
            // callers never see an exception.
            writeWhole(familyFolder.resolve(FILE_NAME), text(version, now))
        }.isSuccess
}
