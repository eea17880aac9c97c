/*
 * Turns a list of notice entries, each an app, a kind and a timestamp, to and from JSON through
 * familyFileJson, and decode checks the format version before it parses.
 */
package com.bradania.scout.core

import com.bradania.family.InstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * `notices-ledger.json`: the most recent notice recorded per [Entry.app] and [Entry.kind].
 */
@Serializable
data class NoticesLedger(
    val last: List<Entry> = emptyList(),
    val version: Int = FORMAT_VERSION,
) {
    @Serializable
    data class Entry(
        val app: String,
        @Serializable(with = InstantSerializer::class) val at: Instant,
        val kind: String,
    )

    fun encode(): String = familyFileJson.encodeToString(serializer(), this)

    companion object {
        const val FILE_NAME: String = "notices-ledger.json"
        const val FORMAT_VERSION: Int = 1

        fun decode(text: String): NoticesLedger {
            // This runs on the raw text before decoding, because a decoded ledger whose text omits
            // version already carries the default FORMAT_VERSION.
            checkVersion(text, FORMAT_VERSION)
            return familyFileJson.decodeFromString(serializer(), text)
        }
    }
}
