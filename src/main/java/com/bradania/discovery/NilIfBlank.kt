/*
 * Maps null, or text that trims to nothing, to null, and returns any other text unchanged.
 */
package com.bradania.discovery

/**
 * The untrimmed receiver is returned, because trimming is only used to decide whether the text is
 * empty.
 */
internal fun String?.nilIfBlank(): String? = this?.takeIf { it.trimmingWhitespacesAndNewlines().isNotEmpty() }
