/*
 * Holds an edition and update time, serialized with a version field. Encoding and decoding both go
 * through one FamilyFormat built from the generated serializer and VERSION.
 */
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@Serializable
data class Owner(
    val edition: String,
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
) {
    /** Format version; always written, and left out of equality and copies. */
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION = 1

        // Built once and shared, so every encode and decode uses the same serializer and version
        // number.
        private val FORMAT = FamilyFormat<Owner>(serializer(), VERSION)

        fun decode(text: String): Owner = FORMAT.decode(text)
    }
}
