package com.bradania.scout.core

import kotlinx.serialization.Serializable

/**
 * Only the `version` field of a family file, read before the rest. Null when the file has none.
 */
@Serializable
internal data class VersionProbe(val version: Int? = null)
