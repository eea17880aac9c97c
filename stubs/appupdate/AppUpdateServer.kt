// Stands in for the app-update API (`<apiBase>/api/app-update` on the vendor's backend), which
// is not served here. A small local HTTP server that answers GET /api/app-update with an update
// document file (the `platforms` form AppUpdateInfo decodes), read afresh on every request, so a
// run can change the file between checks. The app reaches it when Platform.apiBase is set to
// [AppUpdateServer.apiBase].
package com.bradania.stubs.appupdate

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Serves [document] at [PATH] on [host]:[port]; port 0 takes a free one. */
class AppUpdateServer(
    private val document: File,
    private val host: String = "127.0.0.1",
    private val port: Int = 0,
) : AutoCloseable {
    private var server: HttpServer? = null

    /** The API base to point the app at, e.g. "http://127.0.0.1:54321". */
    val apiBase: String
        get() = "http://$host:${checkNotNull(server) { "not started" }.address.port}"

    fun start(): AppUpdateServer {
        val created = HttpServer.create(InetSocketAddress(host, port), 0)
        created.createContext(PATH) { exchange -> exchange.use { answer(it) } }
        created.start()
        server = created
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        // The context matches by prefix; only the endpoint itself is served.
        if (exchange.requestURI.path != PATH) return send(exchange, 404, "not found")
        if (exchange.requestMethod != "GET") return send(exchange, 405, "method not allowed")
        if (!document.isFile) return send(exchange, 404, "no update document")
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(exchange, 200, document.readText())
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PATH = "/api/app-update"
    }
}
