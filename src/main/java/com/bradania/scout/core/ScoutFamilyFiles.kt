package com.bradania.scout.core

import kotlinx.serialization.json.Json

/** Json for family files: ignores unknown keys, omits nulls, writes defaults. */
val familyFileJson = Json {
    // Extra fields in the file do not stop the version probe from decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/**
 * Refuse a file whose version is not exactly the expected one —
 * fail closed. A missing version is refused too.
 */
internal fun checkVersion(text: String, expected: Int) {
    val version = familyFileJson.decodeFromString(VersionProbe.serializer(), text).version
    // Both older and newer versions are refused, not just missing ones.
    if (version == null || version != expected) {
        throw UnknownFileVersion(version)
    }
}
