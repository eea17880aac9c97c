package com.bradania.discovery

import kotlin.time.Duration

/**
 * A transport-neutral OpenAlex request.
 *
 * @property url Request URL.
 * @property headers Request headers.
 * @property timeout Maximum wall time for one request attempt.
 */
data class OpenAlexRequest(
    val url: String,
    val headers: Map<String, String>,
    val timeout: Duration,
) {
    /** Header lookup is case-insensitive. The first match is returned. */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
