package com.bradania.discovery

/**
 * The injected HTTP seam.
 */
interface OpenAlexTransport {
    /** Sends the request and returns the response. */
    suspend fun send(request: OpenAlexRequest): OpenAlexResponse
}
