// Stands in for the OpenAlex API server (api.openalex.org), which can't be reached here. It answers
// the works-list requests OpenAlexClient sends (GET /works with filter, select, per_page, page and
// sort) from a works file: a JSON list of OpenAlex work objects, as the server gives them in
// `results`, read afresh on every request so a run can change it between checks. Like the server it
// filters by `doi:`, by OpenAlex id (`openalex:`, `ids.openalex:`), by `cites:` and
// `from_publication_date:` (values of one filter joined with '|', filters with ','), counts the
// matches in `meta.count`, pages them, and keeps only the selected fields of each result; a
// malformed query gets 400, another path 404, and a works file it cannot read 500.
package com.bradania.stubs.openalex

import com.bradania.discovery.OpenAlexRequest
import com.bradania.discovery.OpenAlexResponse
import com.bradania.discovery.OpenAlexTransport
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * An [OpenAlexTransport] that answers from [works] the way the OpenAlex server answers
 * `/works`. Every request's URL is kept in [received], in the order they came.
 */
class WorksFileOpenAlexTransport(private val works: File) : OpenAlexTransport {
    private val urls = mutableListOf<String>()

    /** The URLs asked so far. */
    val received: List<String> get() = synchronized(urls) { urls.toList() }

    override suspend fun send(request: OpenAlexRequest): OpenAlexResponse {
        synchronized(urls) { urls.add(request.url) }
        return answer(request.url)
    }

    /** The server's answer to a GET of [url]. */
    fun answer(url: String): OpenAlexResponse {
        val uri = runCatching { URI(url) }.getOrNull() ?: return failed(400, "Invalid URL", url)
        if (uri.path?.trimEnd('/') != "/works") return failed(404, "Not Found", "no such endpoint: ${uri.path}")
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decoded(it.substringBefore('=')) to decoded(it.substringAfter('=', ""))
        }
        query.keys.firstOrNull { it !in PARAMETERS }?.let { return invalid("$it is not a valid parameter") }

        val perPage = (query["per_page"] ?: query["per-page"] ?: "25").toIntOrNull()
        if (perPage == null || perPage !in 1..200) return invalid("per_page must be a number between 1 and 200")
        val page = (query["page"] ?: "1").toIntOrNull()
        if (page == null || page < 1) return invalid("page must be a number 1 or above")
        if (page.toLong() * perPage > MAX_RESULTS) return invalid("Maximum results size of $MAX_RESULTS records is exceeded")

        val tests = mutableListOf<(JsonObject) -> Boolean>()
        for (part in query["filter"].orEmpty().split(',').filter { it.isNotBlank() }) {
            if (':' !in part) return invalid("$part is not a valid filter: a filter is key:value")
            val key = part.substringBefore(':').trim()
            val values = part.substringAfter(':').split('|').map { it.trim() }
            if (values.size > MAX_OR_VALUES) return invalid("Maximum of $MAX_OR_VALUES OR values in $key")
            val dois = values.map { doi(it) }.toSet()
            val ids = values.map { openAlexId(it) }.toSet()
            tests += when (key) {
                "doi", "ids.doi" -> { w: JsonObject -> doi(text(w["doi"])) in dois }
                "openalex", "ids.openalex", "openalex_id" -> { w: JsonObject -> openAlexId(text(w["id"])) in ids }
                "cites" -> { w: JsonObject ->
                    (w["referenced_works"] as? JsonArray).orEmpty().any { openAlexId(text(it)) in ids }
                }
                "from_publication_date" -> {
                    val from = values.singleOrNull()?.let { date(it) }
                        ?: return invalid("${values.joinToString("|")} is not a valid date for $key")
                    val test = { w: JsonObject -> date(text(w["publication_date"]))?.let { it >= from } ?: false }
                    test
                }
                else -> return invalid("$key is not a valid filter")
            }
        }

        val select = query["select"]?.split(',')?.map { it.trim() }
        if (select != null && select.any { it.isEmpty() || '.' in it }) {
            return invalid("select takes root-level fields only: ${query["select"]}")
        }
        val order = query["sort"]?.let { order(it) ?: return invalid("$it is not a valid sort") }

        val all = try {
            (Json.parseToJsonElement(works.readText()) as JsonArray).map { it as JsonObject }
        } catch (_: Exception) {
            return failed(500, "Internal Server Error", "the works could not be read")
        }
        val matches = all.filter { work -> tests.all { it(work) } }.let { if (order != null) it.sortedWith(order) else it }
        val results = matches.drop((page - 1) * perPage).take(perPage).map { work ->
            if (select == null) work else JsonObject(select.associateWith { work[it] ?: JsonNull })
        }
        val body = buildJsonObject {
            put("meta", buildJsonObject {
                put("count", matches.size)
                put("db_response_time_ms", 0)
                put("page", page)
                put("per_page", perPage)
            })
            put("results", JsonArray(results))
            put("group_by", JsonArray(emptyList()))
        }
        return json(200, body)
    }

    private companion object {
        val PARAMETERS = setOf("filter", "select", "per_page", "per-page", "page", "sort", "api_key", "mailto")
        const val MAX_RESULTS = 10_000
        const val MAX_OR_VALUES = 100
        val DOI_PREFIXES = listOf("https://doi.org/", "http://doi.org/", "https://dx.doi.org/", "http://dx.doi.org/", "doi:")

        fun decoded(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

        fun text(element: JsonElement?): String? = (element as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** The DOI as the server compares it: lowercased, without its doi.org or `doi:` wrapper. */
        fun doi(raw: String?): String? {
            var doi = raw?.trim()?.lowercase() ?: return null
            for (prefix in DOI_PREFIXES) doi = doi.removePrefix(prefix)
            return doi.ifEmpty { null }
        }

        /** `W123` from `https://openalex.org/W123`, `w123` or `W123`. */
        fun openAlexId(raw: String?): String? =
            raw?.trim()?.trimEnd('/')?.substringAfterLast('/')?.uppercase()?.ifEmpty { null }

        fun date(text: String?): LocalDate? =
            try {
                text?.let { LocalDate.parse(it) }
            } catch (_: DateTimeParseException) {
                null
            }

        /** `field`, `field:asc` or `field:desc`, comma-separated; works without the field come last. */
        fun order(sort: String): Comparator<JsonObject>? {
            val keys = sort.split(',').map { part ->
                val field = part.substringBefore(':').trim()
                val direction = part.substringAfter(':', "asc").trim()
                if (field.isEmpty() || direction !in setOf("asc", "desc")) return null
                field to (direction == "desc")
            }
            return Comparator { a, b ->
                for ((field, descending) in keys) {
                    val x = a[field] as? JsonPrimitive
                    val y = b[field] as? JsonPrimitive
                    val compared = when {
                        x == null || x is JsonNull -> if (y == null || y is JsonNull) 0 else return@Comparator 1
                        y == null || y is JsonNull -> return@Comparator -1
                        !x.isString && !y.isString && x.doubleOrNull != null && y.doubleOrNull != null ->
                            x.doubleOrNull!!.compareTo(y.doubleOrNull!!)
                        else -> x.content.compareTo(y.content)
                    }
                    if (compared != 0) return@Comparator if (descending) -compared else compared
                }
                0
            }
        }

        fun invalid(message: String): OpenAlexResponse = failed(400, "Invalid query parameters error.", message)

        fun failed(status: Int, error: String, message: String): OpenAlexResponse =
            json(status, buildJsonObject {
                put("error", error)
                put("message", message)
            })

        fun json(status: Int, body: JsonObject): OpenAlexResponse =
            OpenAlexResponse(status, mapOf("Content-Type" to "application/json"), body.toString().toByteArray(Charsets.UTF_8))
    }
}
