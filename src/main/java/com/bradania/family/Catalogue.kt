package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A catalogue of papers, grouped into [Library]s that hold [Collection]s.
 */
@Serializable
data class Catalogue(
    @Serializable(with = WholeNumberSerializer::class)
    val revision: Int = 1,
    /** Used with a paper's library and id to build its [PaperRef]. */
    val edition: String,
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    /** Optional on the wire; null when absent. */
    val libraries: List<Library>? = null,
    /** The collections of every library at once, each naming the library it belongs to. Optional on the wire. */
    val collections: List<Collection>? = null,
    val papers: List<Paper>,
) {
    /** The format version, always written out. */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    /** A named place a catalogue is kept. */
    @Serializable
    data class Library(
        val id: String,
        val name: String,
    )

    /** A named group of papers, optionally nested under another collection. */
    @Serializable
    data class Collection(
        val id: String,
        /** The id of the library this collection belongs to. */
        val library: String,
        val name: String,
        /** The id of the parent collection, if nested. */
        val parent: String? = null,
        /** Ids of the papers in this collection. */
        val papers: List<String>,
    )

    /** The reference to [paper] within this catalogue's edition. */
    fun ref(paper: Paper): PaperRef = PaperRef.of(edition, paper.libraryId, paper.id)

    /**
     * The private version field is included even at its default, because of EncodeDefault.
     */
    fun encode(): String = FORMAT.encode(this)

    companion object {
        /**
         * Changing this changes both the version field every encode writes and the version FORMAT
         * is built with, so the two always agree.
         */
        const val VERSION = 1

        const val REVISION = 2

        const val PERSONAL_LIBRARY = "personal"
        /**
         * One shared instance serves both encode and decode, so a catalogue written here is read
         * back with the same serializer and version.
         */
        private val FORMAT = FamilyFormat(serializer(), VERSION)
        fun decode(text: String): Catalogue = FORMAT.decode(text)
    }
}
