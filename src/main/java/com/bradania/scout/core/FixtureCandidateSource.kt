package com.bradania.scout.core

import java.time.Instant

/**
 * The offline fixture: a hand-made set of candidate papers, served without any engine or network.
 *
 * The papers are fixed; which seeds cite them, and so their scores, come from the seeds asked
 * about, weighted by [SeedWeights.STANDARD] at [now]. No seeds give no candidates.
 */
class FixtureCandidateSource(
    private val now: () -> Instant = { Instant.now() },
) : CandidateSource {

    override val isSample: Boolean get() = true

    override suspend fun candidates(seeds: List<Seed>): List<Candidate> {
        if (seeds.isEmpty()) return emptyList()
        val at = now()
        val weights = SeedWeights.STANDARD
        return PAPERS.mapIndexed { i, paper ->
            // Paper i is cited by seed i (round the seed list); every other paper also by the
            // next seed, so both single and multi-cite scores appear when there are two or more.
            val citing = listOfNotNull(
                seeds[i % seeds.size],
                seeds[(i + 1) % seeds.size].takeIf { i % 2 == 0 && seeds.size > 1 },
            )
            val cites = citing.map { CitedSeed(it.ref, weights.weight(it, at)) }
            paper.copy(score = weights.citationScore(cites.map { it.weight }), cites = cites)
        }
    }

    companion object {
        // The scores and cites are filled in per call; these are the fixed parts.
        private fun paper(
            id: String,
            title: String,
            authors: List<String>,
            year: Int,
            venue: String,
            publicationDate: String,
            doi: String? = null,
            arxiv: String? = null,
        ) = Candidate(
            id = id, doi = doi, arxiv = arxiv, title = title, authors = authors, year = year,
            venue = venue, publicationDate = publicationDate, score = 0.0,
        )

        private val PAPERS = listOf(
            paper("FIXTURE0001", "Language Models are Few-Shot Learners", listOf("Brown, Tom B.", "Mann, Benjamin", "Ryder, Nick"), 2020, "NeurIPS", "2020-05-28", arxiv = "2005.14165"),
            paper("FIXTURE0002", "An Image is Worth 16x16 Words: Transformers for Image Recognition at Scale", listOf("Dosovitskiy, Alexey", "Beyer, Lucas", "Kolesnikov, Alexander"), 2021, "ICLR", "2020-10-22", doi = "10.48550/arXiv.2010.11929"),
            paper("FIXTURE0003", "RoBERTa: A Robustly Optimized BERT Pretraining Approach", listOf("Liu, Yinhan", "Ott, Myle"), 2019, "arXiv", "2019-07-26", arxiv = "1907.11692"),
            paper("FIXTURE0004", "Decoupled Weight Decay Regularization", listOf("Loshchilov, Ilya", "Hutter, Frank"), 2019, "ICLR", "2017-11-14", doi = "10.48550/arXiv.1711.05101"),
            paper("FIXTURE0005", "LoRA: Low-Rank Adaptation of Large Language Models", listOf("Hu, Edward J.", "Shen, Yelong", "Wallis, Phillip"), 2022, "ICLR", "2021-06-17", arxiv = "2106.09685"),
        )
    }
}
