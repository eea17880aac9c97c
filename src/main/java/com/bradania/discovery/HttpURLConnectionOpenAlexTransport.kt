package com.bradania.discovery

import java.io.EOFException
import java.net.BindException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * An [OpenAlexTransport] on the JDK's own `HttpURLConnection`, which is blocking.
 *
 * The connection is opened and read on [Dispatchers.IO]. The JDK offers no cancellable
 * blocking call: the only way to stop one is to disconnect it from elsewhere, so the
 * continuation registers that disconnect with [suspendCancellableCoroutine].
 */
class HttpURLConnectionOpenAlexTransport : OpenAlexTransport {

    override suspend fun send(request: OpenAlexRequest): OpenAlexResponse {
        // The whole exchange may take up to three times the request's own timeout.
        val budget = request.timeout * 3
        // exchange never yields null, so null here only means the budget ran out; that
        // cancellation also disconnects the connection.
        return withTimeoutOrNull(budget) { exchange(request) }
            ?: throw SocketTimeoutException("no whole answer within $budget")
    }

    private suspend fun exchange(request: OpenAlexRequest): OpenAlexResponse {
        // Opening only builds and configures the connection; no network traffic happens until the
        // response code is asked for.
        val connection = withContext(Dispatchers.IO) { open(request) }
        return suspendCancellableCoroutine { continuation ->
            // Blocking, so not cancellable on its own: disconnecting breaks the wait out
            // of the read.
            continuation.invokeOnCancellation { connection.disconnect() }
            // The blocking read runs on an IO thread and resumes with its outcome.
            Dispatchers.IO.asExecutor().execute {
                // After a cancellation this resume is ignored, so the failure the disconnect
                // causes in the read never reaches the caller.
                continuation.resumeWith(runCatching { read(connection) })
            }
        }
    }

    private fun open(request: OpenAlexRequest): HttpURLConnection {
        val connection = (URI(request.url).toURL().openConnection() as HttpURLConnection)
        // HttpURLConnection reads zero as "wait forever" and refuses a negative value, so the
        // figure is held to at least 1 ms: 400 µs becomes 1, not 0.
        val timeoutMs = request.timeout.inWholeMilliseconds.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        connection.apply {
            requestMethod = "GET"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            useCaches = false
            instanceFollowRedirects = true
            request.headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        return connection
    }

    private fun read(connection: HttpURLConnection): OpenAlexResponse {
        try {
            // Connect happens here. The body is read on a failure status as well, from the
            // error stream.
            val status = connection.responseCode
            // A negative code means no valid HTTP response was read.
            if (status < 0) throw OpenAlexError.MalformedResponse
            // Either stream can come back null; the body is then empty.
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            val headers = mutableMapOf<String, String>()
            for ((name, values) in connection.headerFields) {
                // The status line comes back keyed `null`.
                if (name == null) continue
                // Repeated headers are folded into one value: two `Vary` lines `a` and `b` become
                // `a, b`. Names keep the server's case.
                headers[name] = values.joinToString(", ")
            }
            return OpenAlexResponse(status, headers, body)
        } catch (e: SocketException) {
            // Refused and unroutable are not connections that died: nothing was ever open,
            // so they are rethrown as what they are.
            if (e is ConnectException || e is NoRouteToHostException ||
                e is PortUnreachableException || e is BindException
            ) throw e
            throw OpenAlexConnectionLostException(e)
        } catch (e: EOFException) {
            // A read that met the end of the stream early. Everything else is rethrown as
            // it came.
            throw OpenAlexConnectionLostException(e)
        }
    }
}
