package com.bradania.scout.core

import java.net.URI
import java.util.UUID

/**
 * Validation for the crash-reporting settings: a malformed value yields null instead of a throw.
 */
object ObservabilityConfig {

    /** Accepts a family app id in the canonical 36-character UUID form, or null. */
    fun validAppId(value: String?): String? {
        val candidate = value?.trim()?.ifEmpty { null } ?: return null
        val uuid = runCatching { UUID.fromString(candidate) }.getOrNull()
        // UUID.fromString also accepts short groups such as `1-2-3-4-5`, so the length check keeps
        // only the full 8-4-4-4-12 form.
        return if (uuid != null && candidate.length == 36) candidate else null
    }

    /**
     * Accepts a crash-reporting DSN, or null.
     *
     * Requires `https://`, a user-info part, and a dotted host (rules out bare labels).
     */
    fun validDsn(value: String?): String? {
        val candidate = value?.trim()?.ifEmpty { null } ?: return null
        // A URISyntaxException becomes null, so a malformed DSN never throws out of here.
        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        if (uri.rawUserInfo.isNullOrEmpty()) return null
        val host = uri.host ?: return null
        if ('.' !in host) return null
        return candidate
    }
}
