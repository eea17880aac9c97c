package com.bradania.scout.core

/** The HTTP seam: one request without a body, one whole response. */
interface Http {
    /** Sends the request and returns its response, whatever the status; I/O failures throw IOException. */
    suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse
}
