/*
 * Turns one OpenAlex work object into an OpenAlexWork by reading each field through small typed
 * accessors, and maps each location object the same way. The authorships array is read once and
 * reused for both the first author and the author list. Every accessor treats a missing key and an
 * explicit JSON null alike. A value of the wrong shape throws through fail, so one bad field
 * rejects the whole work.
 */
package com.bradania.discovery

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Walking OpenAlex's JSON by hand, rather than with serialization attributes. Any field
 * whose shape is not the expected one throws a [SerializationException] naming the key.
 */
internal object OpenAlexJson {
    // -- work --

    fun work(c: JsonObject): OpenAlexWork {
        // Each authorship must itself be an object; anything else fails under the key "an
        // element".
        val authorships = array(c, "authorships")?.map { asObject(it) } ?: emptyList()
        // The first author is the authorship marked "first", falling back to the first one listed;
        // it is null when there are no authorships or that entry has no author display_name.
        val firstAuthor =
            authorships.firstOrNull { string(it, "author_position") == "first" }
                ?: authorships.firstOrNull()

        // Only id is required: a missing or null id throws, while every other field may come back
        // null or empty.
        return OpenAlexWork(
            id = FollowUpIdentity.openAlexID(string(c, "id") ?: throw fail("id")),
            doi = FollowUpIdentity.doi(string(c, "doi")),
            title = string(c, "title"),
            publicationDate = string(c, "publication_date"),
            createdDate = string(c, "created_date"),
            type = string(c, "type"),
            isRetracted = bool(c, "is_retracted") ?: false,
            citedByCount = int(c, "cited_by_count"),
            referencedWorks =
                array(c, "referenced_works")
                    ?.map { FollowUpIdentity.openAlexID(asString(it, "referenced_works")) }
                    ?: emptyList(),
            firstAuthor = firstAuthor?.let { obj(it, "author")?.let { a -> string(a, "display_name") } },
            authors =
                authorships.mapNotNull {
                    // Authorships without an author or display_name are skipped, and names that
                    // are blank after trimming are dropped.
                    obj(it, "author")?.let { a -> string(a, "display_name") }?.trimmingWhitespacesAndNewlines()
                }
                    .filter { it.isNotEmpty() },
            primaryLocation = obj(c, "primary_location")?.let { location(it) },
            locations = array(c, "locations")?.map { location(asObject(it)) } ?: emptyList(),
            abstract = obj(c, "abstract_inverted_index")?.let { index ->
                OpenAlexWork.abstractText(index.mapValues { (key, positions) ->
                    asArray(positions, key).map { asInt(it, key) }
                })
            },
        )
    }

    private fun location(c: JsonObject): OpenAlexWork.Location {
        // When source is missing or null, sourceName and sourceType are both null.
        val source = obj(c, "source")
        return OpenAlexWork.Location(
            id = string(c, "id"),
            doi = FollowUpIdentity.doi(string(c, "doi")),
            landingPageURL = string(c, "landing_page_url"),
            pdfURL = string(c, "pdf_url"),
            isOpenAccess = bool(c, "is_oa"),
            version = string(c, "version"),
            sourceName = source?.let { string(it, "display_name") },
            sourceType = source?.let { string(it, "type") },
        )
    }

    // -- field access --
    //
    // A key that is absent, and a key that is present but null, are the same thing here.

    fun string(c: JsonObject, key: String): String? =
        present(c, key)?.let { asString(it, key) }

    /** Accepts only a bare `true` or `false`; a quoted boolean fails. */
    fun bool(c: JsonObject, key: String): Boolean? {
        val e = present(c, key) ?: return null
        // Arrays, objects and quoted values all fail here rather than returning null.
        val p = e as? JsonPrimitive ?: throw fail(key)
        if (p.isString) throw fail(key)
        // Any bare primitive other than the literals true and false, such as a number, fails.
        return when (p.content) {
            "true" -> true
            "false" -> false
            else -> throw fail(key)
        }
    }

    /**
     * For example, 42 and 42.0 both yield 42, while "42" in quotes fails.
     */
    fun int(c: JsonObject, key: String): Int? =
        present(c, key)?.let { asInt(it, key) }

    fun obj(c: JsonObject, key: String): JsonObject? =
        present(c, key)?.let { it as? JsonObject ?: throw fail(key) }

    fun array(c: JsonObject, key: String): JsonArray? =
        present(c, key)?.let { asArray(it, key) }

    fun asObject(e: JsonElement): JsonObject =
        e as? JsonObject ?: throw fail("an element")

    /**
     * A key mapped to JSON null is filtered out here, so callers see the same null as for a
     * missing key.
     */
    private fun present(c: JsonObject, key: String): JsonElement? =
        c[key]?.takeIf { it !is JsonNull }

    private fun asArray(e: JsonElement, key: String): JsonArray =
        e as? JsonArray ?: throw fail(key)

    /** Accepts only a quoted string; a bare number or boolean fails. */
    private fun asString(e: JsonElement, key: String): String {
        val p = e as? JsonPrimitive ?: throw fail(key)
        if (!p.isString) throw fail(key)
        return p.content
    }

    /**
     * A bare whole number within Int range. A whole-valued decimal such as `3.0` is
     * accepted; fractions, out-of-range values and quoted numbers fail.
     */
    private fun asInt(e: JsonElement, key: String): Int {
        val p = e as? JsonPrimitive ?: throw fail(key)
        // Elements of abstract position arrays reach here without passing through present, so a
        // null position fails here.
        if (p.isString || p is JsonNull) throw fail(key)
        // A plain integer literal is returned directly, so "3" gives 3.
        if (p.content.toIntOrNull() != null) return p.content.toInt()
        // Other forms are read as doubles: "3.0" gives 3, "1e3" gives 1000.
        val d = p.content.toDoubleOrNull() ?: throw fail(key)
        // A fraction such as 3.5 fails, and so does 1e10 because it exceeds Int.MAX_VALUE.
        if (d % 1 != 0.0 || d < Int.MIN_VALUE || d > Int.MAX_VALUE) throw fail(key)
        return d.toInt()
    }

    /**
     * The message names the offending key, or "an element" for a bad array member.
     */
    private fun fail(key: String): SerializationException =
        SerializationException("OpenAlex's $key is not what it should be")
}
