package com.bradania.scout.core

import com.bradania.family.Catalogue
import com.bradania.family.Paper

/**
 * An in-memory index of a shelf of catalogues, built once, then queried cheaply.
 * It answers one question: which papers in the library share this DOI or arXiv id?
 */
class LibraryIndex(val catalogues: List<Catalogue>) {

    /** Where a paper sits on the shelves: the index of its catalogue, and its index in that
     *  catalogue's paper list. */
    private data class Position(val catalogue: Int, val paper: Int) : Comparable<Position> {
        /**
         * Shelf order is catalogue first, then paper. The sorted set in matches relies on this
         * order both to drop repeated positions and to sort what is left.
         */
        override fun compareTo(other: Position): Int =
            compareValuesBy(this, other, Position::catalogue, Position::paper)
    }

    /** Every identity form a paper answers to, mapped to the positions it sits at. */
    private val positions: Map<String, List<Position>> = buildMap<String, MutableList<Position>> {
        catalogues.forEachIndexed { catalogueIndex, catalogue ->
            catalogue.papers.forEachIndexed { paperIndex, paper ->
                for (id in PaperIdentity.knownDois(paper.doi, paper.arxiv)) {
                    // A paper that answers to several identity forms is listed under each of them.
                    // A form shared by several papers lists every one of them.
                    getOrPut(id) { mutableListOf() }.add(Position(catalogueIndex, paperIndex))
                }
            }
        }
    }

    /**
     * One match per matching paper, in shelf order: its catalogue and the paper itself. Empty means
     * the library holds nothing for this paper.
     */
    fun matches(doi: String?, arxiv: String?): List<Pair<Catalogue, Paper>> =
        PaperIdentity.knownDois(doi, arxiv)
            .flatMap { positions[it].orEmpty() }
            // Two forms can point at the same paper; each match is one paper, once, in shelf order.
            .toSortedSet()
            .map { catalogues[it.catalogue] to catalogues[it.catalogue].papers[it.paper] }

    companion object {
        /** A library with no catalogues in it. */
        val EMPTY = LibraryIndex(emptyList())
    }
}
