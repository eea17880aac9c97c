package com.bradania.discovery

import java.io.File

/**
 * Test support: a works file for the OpenAlex stand-in. Three library works (gamma retracted) and
 * the works citing them, dated for a check on 2025-06-01. The citing works carry no locations:
 * with FollowUpIdentity's blank arXiv pattern any location reads as a held arXiv id (see report).
 */
object Works {
    const val ALPHA = "10.1000/alpha"
    const val BETA = "10.1000/beta"
    const val GAMMA = "10.1000/gamma"

    fun file(dir: File): File = File(dir, "works.json").apply {
        writeText(
            listOf(
                work(1, ALPHA, "Alpha paper", "2019-03-01"),
                work(2, BETA, "Beta paper", "2019-04-01"),
                work(3, GAMMA, "Gamma paper", "2019-05-01", retracted = true),
                work(10, "10.2000/both", "Cites both", "2025-05-20", 1, 2),
                work(11, "10.2000/alpha", "Cites alpha", "2025-05-10", 1),
                work(12, "10.2000/beta-new", "Cites beta, newer", "2025-05-25", 2),
                work(13, "10.2000/beta-old", "Cites beta, older", "2025-05-01", 2),
                work(14, "10.2000/too-old", "Before the window", "2024-01-01", 1),
                work(15, "10.2000/erratum", "An erratum", "2025-05-15", 1, type = "erratum"),
            ).joinToString(",\n", "[\n", "\n]"),
        )
    }

    private fun work(n: Int, doi: String, title: String, date: String, vararg cites: Int,
                     type: String = "article", retracted: Boolean = false) =
        """{"id": "https://openalex.org/W$n", "doi": "https://doi.org/$doi", "title": "$title",""" +
            """ "publication_date": "$date", "type": "$type", "is_retracted": $retracted,""" +
            """ "referenced_works": [${cites.joinToString { "\"https://openalex.org/W$it\"" }}],""" +
            """ "authorships": [{"author_position": "first", "author": {"display_name": "Ada Byron"}}]}"""
}
