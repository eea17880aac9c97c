package com.bradania.scout.core

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The remote control data served by the app-update API.
 *
 * Decoding behaviour:
 * - the body is a JSON object with a "platforms" map keyed by platform identifier;
 * - only the requested platform is decoded; unknown platforms and unknown fields are ignored;
 * - a platform may be absent or empty, which decodes to [AppUpdateInfo.NONE];
 * - numeric values that are not whole numbers are dropped rather than failing the request;
 * - version strings are validated to contain only digits and dots, otherwise dropped;
 * - message text per locale is capped to [AppUpdateInfo.MAXIMUM_MESSAGE_LENGTH] characters;
 * - links are kept only over http or https, or the market scheme for store listings.
 */
data class AppUpdateInfo(
    val minimumVersion: String? = null,
    val minimumBuild: Int? = null,
    val latestVersion: String? = null,
    val latestBuild: Int? = null,
    val url: String? = null,
    val messages: Map<String, String> = emptyMap(),
    val openAlexKey: String? = null,
) {

    /**
     * The message localized for a language tag, falling back to English.
     */
    fun messageFor(languageTag: String): String? {
        val normalizedTag = languageTag.lowercase().replace('_', '-')

        // 1. Exact match (case-insensitive).
        messages.entries.firstOrNull { it.key.lowercase() == normalizedTag }
            ?.let { return it.value }

        // 2. Language-only fallback (e.g., 'de-DE' -> 'de').
        val language = normalizedTag.substringBefore('-')
        messages.entries.firstOrNull { it.key.lowercase() == language }
            ?.let { return it.value }

        // 3. Default to English.
        return messages["en"]
    }

    companion object {
        /**
         * The control data equivalent to having decoded nothing at all.
         */
        val NONE = AppUpdateInfo()

        /**
         * The maximum length of a single message before trimming.
         */
        const val MAXIMUM_MESSAGE_LENGTH = 500

        /**
         * Determines whether a string is a version: dot-separated digit groups.
         */
        fun isVersion(s: String): Boolean =
            VERSION.matches(s.trimSpaces())

        /**
         * Compares two version strings numerically; a missing component counts as zero, so
         * '1.2' and '1.2.0' compare equal. Non-numeric components count as zero.
         */
        fun compareVersions(a: String, b: String): Int {
            // A non-numeric group such as "x" in "1.x" becomes 0, giving [1, 0].
            val left = a.trimSpaces().split('.').map { it.toIntOrNull() ?: 0 }
            val right = b.trimSpaces().split('.').map { it.toIntOrNull() ?: 0 }
            for (index in 0 until maxOf(left.size, right.size)) {
                val leftPart = if (index in left.indices) left[index] else 0
                val rightPart = if (index in right.indices) right[index] else 0
                // Only -1, 0 or 1 is returned. "1.10" versus "1.9" compares 10 with 9 and gives 1.
                if (leftPart != rightPart) return if (leftPart < rightPart) -1 else 1
            }
            return 0
        }

        /**
         * Decodes the entry for a platform, or NONE when no usable data is present.
         */
        fun decode(body: String, platform: String): AppUpdateInfo =
            entry(platforms(body)[platform])

        /**
         * The body reduced to only a platform's part, or null when none is present.
         */
        fun ownPart(body: String, platform: String): String? {
            // Unlike decode, which lets platforms throw, a malformed body or missing "platforms"
            // yields null here.
            val platforms = runCatching { platforms(body) }.getOrNull() ?: return null
            // A missing or non-object platform entry becomes an empty object, so the output always
            // carries the platform key and decodes to NONE.
            val selected = platforms[platform] as? JsonObject ?: JsonObject(emptyMap())
            return buildJsonObject {
                put("platforms", buildJsonObject {
                    put(platform, selected)
                })
            }.toString()
        }

        /**
         * Throws IllegalArgumentException for unparseable JSON, a non-object root, or a missing or
         * non-object "platforms".
         */
        private fun platforms(body: String): JsonObject {
            val parsed = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject
                ?: throw IllegalArgumentException("not the app-update API's body")
            return parsed["platforms"] as? JsonObject ?: throw IllegalArgumentException("no platforms")
        }

        private fun entry(value: JsonElement?): AppUpdateInfo {
            val entry = value as? JsonObject ?: return NONE
            val messageContainer = entry["message"] as? JsonObject
            // Trimming happens before the emptiness check and the cap, so surrounding spaces
            // neither count toward the 500 characters nor keep a blank message. Non-string values
            // are skipped.
            val messages = (messageContainer ?: emptyMap<String, JsonElement>()).entries
                .mapNotNull { (key, messageValue) ->
                    messageValue.stringOrNull()
                        ?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.take(MAXIMUM_MESSAGE_LENGTH)
                        ?.let { key to it }
                }
                .toMap()

            // Each field is validated on its own, so one invalid field leaves the others intact.
            return AppUpdateInfo(
                minimumVersion = entry["minimumVersion"].version(),
                minimumBuild = entry["minimumBuild"].buildNumber(),
                latestVersion = entry["latestVersion"].version(),
                latestBuild = entry["latestBuild"].buildNumber(),
                url = entry["url"].link(),
                messages = messages,
                openAlexKey = entry["openAlexKey"].stringOrNull()
                    ?.trimWhite()
                    ?.takeIf(String::isNotEmpty),
            )
        }

        /**
         * Numbers, booleans and null are not strings and give null.
         */
        private fun JsonElement?.stringOrNull(): String? =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun JsonElement?.version(): String? =
            stringOrNull()?.takeIf { isVersion(it) }?.trimSpaces()

        private fun JsonElement?.buildNumber(): Int? {
            val primitive = this as? JsonPrimitive ?: return null
            // Accept only JSON numbers, not quoted strings.
            if (primitive.isString) return null
            // Fractions, exponents and values beyond Int range fail toIntOrNull, and negatives are
            // dropped: 12 gives 12, while 12.5, 1e3, 3000000000 and -1 all give null.
            return primitive.content.toIntOrNull()?.takeIf { it >= 0 }
        }

        private fun JsonElement?.link(): String? {
            val text = stringOrNull()?.trimSpaces() ?: return null
            // Reject any whitespace.
            if (text.any(Char::isWhitespace)) return null

            // The market scheme needs only a non-empty scheme-specific part.
            val uri = runCatching { URI(text) }.getOrNull() ?: return null
            // A relative URI has a null scheme, which compares unequal here rather than throwing.
            if (uri.scheme.equals("market", ignoreCase = true)) {
                return if (uri.schemeSpecificPart.isNullOrEmpty()) null else text
            }

            // Otherwise only http and https links with a host are kept.
            if (!text.startsWith("https://") && !text.startsWith("http://")) return null
            return if (uri.host.isNullOrEmpty()) null else text
        }

        private val VERSION = Regex("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")
    }
}
