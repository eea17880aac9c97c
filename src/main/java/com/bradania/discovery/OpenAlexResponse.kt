package com.bradania.discovery

/**
 * A completed HTTP exchange, including non-2xx statuses.
 *
 * @property body Raw octets of the response body.
 */
class OpenAlexResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /** Header lookup is case-insensitive. The first match is returned. */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
