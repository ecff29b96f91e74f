// Stand-in for the speed-test endpoints of the relay, a server that commands the phones and can't
// be had here: GET {base}/internal/speed-test/chunk sends bytes, POST {base}/internal/speed-test/upload
// reads the body; both refuse a request without the paired device's X-Device-Id and X-Device-Key.
package com.alnotor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class RelaySpeedTestStandIn(private val deviceId: String, private val apiKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/internal/speed-test/chunk") { ex ->
            answer(ex, "GET") { ex.responseBody.write(ByteArray(CHUNK_BYTES)) }
        }
        server.createContext("/internal/speed-test/upload") { ex ->
            answer(ex, "POST") { ex.requestBody.readAllBytes() }
        }
        server.start()
    }

    private fun answer(ex: HttpExchange, method: String, body: () -> Unit) {
        ex.use {
            val h = ex.requestHeaders
            when {
                h.getFirst("X-Device-Id") != deviceId || h.getFirst("X-Device-Key") != apiKey -> ex.sendResponseHeaders(401, -1)
                ex.requestMethod != method -> ex.sendResponseHeaders(405, -1)
                else -> {
                    ex.sendResponseHeaders(200, if (method == "GET") CHUNK_BYTES.toLong() else 0)
                    body()
                }
            }
        }
    }

    override fun close() = server.stop(0)

    companion object {
        private const val CHUNK_BYTES = 512 * 1024
    }
}
