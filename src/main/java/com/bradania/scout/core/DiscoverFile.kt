package com.bradania.scout.core

import com.bradania.family.InstantSerializer
import com.bradania.family.PaperRef
import com.bradania.family.PaperRefSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * `discover-scout.json` (FamilyFiles) — the papers Scout has surfaced or that were triaged,
 * with what was decided about each.
 */
@Serializable
public data class DiscoverFile(
    val papers: List<Paper>,
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val version: Int = FORMAT_VERSION,
) {
    @Serializable
    public data class Paper(
        /** Cross-device identity: [PaperIdentity.arxiv]. Null = DOI-only. */
        val arxiv: String? = null,
        /** The seeds this paper was cited from. */
        val because: List<@Serializable(with = PaperRefSerializer::class) PaperRef> = emptyList(),
        /** Cross-device identity: [PaperIdentity.doi]. Null = arXiv-only. */
        val doi: String? = null,
        /** When Scout found the paper. */
        @Serializable(with = InstantSerializer::class)
        val foundAt: Instant,
        /**
         * The first library entry matching this paper's identity; null when the library has
         * no match.
         */
        @Serializable(with = PaperRefSerializer::class)
        val ref: PaperRef? = null,
        val triage: Triage? = null,
        @Serializable(with = InstantSerializer::class)
        val triagedAt: Instant? = null,
    )

    public fun encode(): String = familyFileJson.encodeToString(serializer(), this)

    public companion object {
        public const val FILE_NAME: String = "discover-scout.json"
        /**
         * decode checks stored files against this value, so changing it affects reading files
         * already on disk.
         */
        public const val FORMAT_VERSION: Int = 1

        public fun decode(text: String): DiscoverFile {
            // The version is checked against FORMAT_VERSION before any field is decoded.
            checkVersion(text, FORMAT_VERSION)
            return familyFileJson.decodeFromString(serializer(), text)
        }

        /**
         * Build from the on-disk state. Only records that were ever surfaced or triaged are
         * included; records without a DOI or arXiv id are left out.
         */
        public fun make(state: ScoutState, library: LibraryIndex, now: Instant): DiscoverFile {
            // Ordering by foundAt, then id, makes the output order deterministic, so unchanged
            // state encodes to the same text. Cite seeds that PaperRef.parse rejects are dropped
            // from because.
            val papers = state.records
                .filter { it.firstShownAt != null || it.triage != null }
                .sortedWith(compareBy({ it.foundAt }, { it.id }))
                .mapNotNull { record ->
                    val c = record.candidate
                    val doi = PaperIdentity.doi(c.doi)
                    val arxiv = PaperIdentity.arxiv(c.arxiv)
                    // A record with neither a DOI nor an arXiv id has no cross-device identity, so
                    // it is left out rather than written.
                    if (doi == null && arxiv == null) null
                    else Paper(
                        doi = doi,
                        arxiv = arxiv,
                        ref = library.matches(doi, arxiv).firstOrNull()
                            ?.let { (collection, paper) -> collection.ref(paper) },
                        because = c.cites.mapNotNull { PaperRef.parse(it.seed) },
                        foundAt = record.foundAt,
                        triage = record.triage,
                        triagedAt = record.triagedAt,
                    )
                }
            // version is left at its default, so every built file carries the current
            // FORMAT_VERSION.
            return DiscoverFile(papers = papers, updatedAt = now)
        }
    }
}
