package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The collections an edition links, with the time the list was last updated.
 */
@Serializable
data class CollectionLinks(
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val collections: List<Link>,
) {
    /** Always written, even though it equals the default. */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    @Serializable
    data class Link(
        val edition: String,
        val library: String,
        val collection: String,
        /** Include nested collections below each matched one. */
        @Serializable(with = StrictBooleanSerializer::class)
        val subcollections: Boolean,
    )

    fun encode(): String = FORMAT.encode(this)

    companion object {
        /**
         * Written into every encoded list through the private version field, so changing it
         * changes what encode produces.
         */
        const val VERSION = 1

        fun decode(text: String): CollectionLinks = FORMAT.decode(text)

        /**
         * Uses the generated serializer for CollectionLinks; encode and decode share this one
         * format and version.
         */
        private val FORMAT = FamilyFormat(serializer(), VERSION)
    }
}
