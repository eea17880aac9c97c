package com.bradania.discovery

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * One page of a works search: the total [count] from `meta`, or the number of results
 * when `meta` gives none, and the decoded [results].
 */
data class OpenAlexPage(
    val count: Int,
    val results: List<OpenAlexWork>,
) {
    companion object {
        /**
         * Invalid UTF-8 sequences become replacement characters rather than failing.
         */
        fun decode(data: ByteArray): OpenAlexPage = decode(String(data, Charsets.UTF_8))

        fun decode(text: String): OpenAlexPage {
            // Malformed JSON also throws a SerializationException, as does a root array.
            val root = Json.parseToJsonElement(text) as? JsonObject
                ?: throw SerializationException("not an object")
            // One malformed work fails the whole page.
            val results = OpenAlexJson.array(root, "results")?.map { OpenAlexJson.work(OpenAlexJson.asObject(it)) }
                ?: emptyList()
            // meta's count can exceed results.size.
            val count = OpenAlexJson.obj(root, "meta")?.let { OpenAlexJson.int(it, "count") } ?: results.size
            return OpenAlexPage(count, results)
        }
    }
}
