package com.bradania.scout.core

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [Http] on the JDK's blocking `HttpURLConnection`, run on [Dispatchers.IO]. Connecting and
 * reading each give up after [timeoutMillis], which surfaces as an IOException.
 */
class UrlConnectionHttp(private val timeoutMillis: Int = 15_000) : Http {
    override suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse =
        withContext(Dispatchers.IO) {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                connection.useCaches = false
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Connect happens here. A failure status carries its body on the error stream,
                // and either stream may be null: the body is then empty.
                val status = connection.responseCode
                val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
                HttpResponse(status, body)
            } finally {
                connection.disconnect()
            }
        }
}
