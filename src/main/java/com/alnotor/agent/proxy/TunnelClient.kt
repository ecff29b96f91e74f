package com.alnotor.agent.proxy

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocketFactory

/**
 * Outbound tunnel to the gateway: the phone opens every connection, so the gateway's users reach
 * the local SOCKS5 proxy on 127.0.0.1:[localSocksPort] without any inbound port.
 *
 * Each connection to [gwHost]:[gwPort] (TLS when [tls]) carries one proxied stream and starts
 * with one line from the phone, in UTF-8:
 *
 *     TUNNEL <deviceId> <apiKey> <leaseId>\n
 *
 * One such connection always waits. When the gateway starts sending on it, the next waiting one is
 * opened and this one is joined to the local SOCKS port until either side closes.
 */
class TunnelClient(
    private val deviceId: String,
    private val apiKey: String,
    private val leaseId: String,
    private val gwHost: String,
    private val gwPort: Int,
    private val tls: Boolean,
    private val localSocksPort: Int,
) {
    private val running = AtomicBoolean(false)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private var pool: ExecutorService? = null

    fun start() {
        stop()
        running.set(true)
        pool = Executors.newCachedThreadPool().also { it.execute { waitForUser() } }
        Log.i(TAG, "Tunnel started gw=$gwHost:$gwPort tls=$tls socks=$localSocksPort")
    }

    fun stop() {
        running.set(false)
        sockets.forEach { try { it.close() } catch (_: Exception) {} }
        sockets.clear()
        pool?.shutdownNow()
        pool = null
    }

    private fun waitForUser() {
        while (running.get()) {
            val plain = Socket().also { sockets += it }
            try {
                val gateway = connectGateway(plain)
                val first = gateway.getInputStream().read()
                if (first < 0) throw IOException("gateway closed the waiting connection")
                pool?.execute { waitForUser() }
                forward(gateway, first)
                return
            } catch (e: Exception) {
                try { plain.close() } catch (_: Exception) {}
                sockets -= plain
                if (!running.get()) return
                Log.w(TAG, "Gateway connection failed: ${e.message}")
                try { Thread.sleep(RETRY_DELAY_MS) } catch (_: InterruptedException) { return }
            }
        }
    }

    private fun connectGateway(plain: Socket): Socket {
        plain.connect(InetSocketAddress(gwHost, gwPort), CONNECT_TIMEOUT_MS)
        val socket = if (tls) {
            (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, gwHost, gwPort, true)
        } else {
            plain
        }
        socket.getOutputStream().apply {
            write("TUNNEL $deviceId $apiKey $leaseId\n".toByteArray(Charsets.UTF_8))
            flush()
        }
        return socket
    }

    private fun forward(gateway: Socket, first: Int) {
        try {
            Socket().use { local ->
                sockets += local
                local.connect(InetSocketAddress("127.0.0.1", localSocksPort), CONNECT_TIMEOUT_MS)
                local.getOutputStream().write(first)
                val back = Thread { copy(local.getInputStream(), gateway.getOutputStream(), gateway, local) }
                back.start()
                copy(gateway.getInputStream(), local.getOutputStream(), gateway, local)
                back.join()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Tunnel stream error: ${e.message}")
        } finally {
            try { gateway.close() } catch (_: Exception) {}
            sockets.removeIf { it.isClosed }
        }
    }

    /** Copies until one side ends, then closes both so the other direction ends too. */
    private fun copy(from: InputStream, to: OutputStream, a: Socket, b: Socket) {
        try { from.copyTo(to) } catch (_: Exception) {}
        try { a.close() } catch (_: Exception) {}
        try { b.close() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "TunnelClient"
        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val RETRY_DELAY_MS = 3_000L
    }
}
