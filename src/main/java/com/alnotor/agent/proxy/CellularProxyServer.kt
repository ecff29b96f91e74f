/*
 * Runs a local forward proxy that accepts HTTP CONNECT and SOCKS5 clients and opens every outbound
 * TCP connection on the given Network, then relays bytes both ways. start builds a thread pool,
 * binds one or two listening sockets and runs an accept loop for each on that pool. Each accepted
 * client gets its own pool task, which reads the handshake, checks the optional username and
 * password, dials the target and then pipes traffic. The running flag and the listening sockets
 * are shared between start, stop and the accept loops.
 */
package com.alnotor.agent.proxy

import android.net.Network
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * HTTP CONNECT + SOCKS5 forward proxy that dials all targets through the cellular [Network].
 */
class CellularProxyServer(private val network: Network) {
    /**
     * Read by both accept loops on every pass; stop clears it so a loop can tell a deliberate
     * close from a real accept failure.
     */
    private val running = AtomicBoolean(false)
    private var httpSocket: ServerSocket? = null
    private var socksSocket: ServerSocket? = null
    /**
     * An empty user name turns authentication off for both protocols; when set, both protocols
     * check the same pair.
     */
    private var authUser: String = ""
    private var authPass: String = ""
    /**
     * A cached pool grows with demand: one thread per accept loop plus one per live client, and
     * pipe adds two more threads per tunnel.
     */
    private var pool: ExecutorService? = null

    fun start(
        mode: String,
        httpPort: Int,
        socksPort: Int,
        username: String = "",
        password: String = "",
        bindAll: Boolean = false,
    ) {
        // Calling stop first lets start be called again to change ports or mode, since the old
        // listeners and pool are torn down first.
        stop()
        running.set(true)
        authUser = username
        authPass = password
        pool = Executors.newCachedThreadPool()
        // Binding to all interfaces needs both bindAll and a non-empty username; bindAll without
        // credentials falls to the else branch.
        val bindHost = when {
            bindAll && username.isNotEmpty() -> "0.0.0.0"
            else -> "" // loopback only
        }

        when (mode) {
            "http" -> startHttp(httpPort, bindHost)
            "socks5" -> startSocks(socksPort, bindHost)
            "both" -> {
                startHttp(httpPort, bindHost)
                startSocks(socksPort, bindHost)
            }
        }
        Log.i(TAG, "Cellular proxy started mode=$mode http=$httpPort socks=$socksPort bind=$bindHost auth=${username.isNotEmpty()}")
    }

    fun stop() {
        // Cleared before the sockets are closed so the accept loops, whose accept() throws on
        // close, exit without logging a warning.
        running.set(false)
        try { httpSocket?.close() } catch (_: Exception) {}
        try { socksSocket?.close() } catch (_: Exception) {}
        httpSocket = null
        socksSocket = null
        pool?.shutdownNow()
        // A closed ServerSocket keeps its port until the thread blocked in accept() has left, so the
        // accept loops are waited for before the same ports are bound again.
        pool?.awaitTermination(2, TimeUnit.SECONDS)
        pool = null
    }

    private fun startHttp(port: Int, bindHost: String) {
        val server = ServerSocket()
        // SO_REUSEADDR lets a restart bind the port again while connections from the previous run
        // are still in TIME_WAIT.
        server.reuseAddress = true
        server.bind(InetSocketAddress(bindHost, port))
        httpSocket = server
        // The loop hands each client to another pool task so it can return to accept() at once.
        pool?.execute {
            while (running.get()) {
                try {
                    val client = server.accept()
                    pool?.execute { handleHttpClient(client) }
                } catch (e: Exception) {
                    // Any accept exception ends the loop; a warning is logged only if the server
                    // was not being stopped.
                    if (running.get()) Log.w(TAG, "HTTP accept failed", e)
                    break
                }
            }
        }
    }

    private fun startSocks(port: Int, bindHost: String) {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(bindHost, port))
        socksSocket = server
        // Same accept-loop shape as startHttp, feeding handleSocksClient instead.
        pool?.execute {
            while (running.get()) {
                try {
                    val client = server.accept()
                    pool?.execute { handleSocksClient(client) }
                } catch (e: Exception) {
                    if (running.get()) Log.w(TAG, "SOCKS accept failed", e)
                    break
                }
            }
        }
    }

    private fun dial(host: String, port: Int): Socket {
        val socket = Socket()
        // Binding the socket to the Network before connect is what sends the connection over that
        // network rather than the default route.
        network.bindSocket(socket)
        socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        socket.tcpNoDelay = true
        socket.soTimeout = READ_TIMEOUT_MS
        return socket
    }

    private fun handleHttpClient(client: Socket) {
        // After 120 s without data a read throws, the catch below logs it, and use closes the
        // client.
        client.soTimeout = READ_TIMEOUT_MS
        try {
            client.use { c ->
                val reader = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.UTF_8), 8192)
                val requestLine = reader.readLine() ?: return
                val parts = requestLine.split(" ")
                if (parts.size < 3) return
                val method = parts[0]
                val target = parts[1]
                if (method != "CONNECT") {
                    c.getOutputStream().writeAscii("HTTP/1.1 405 Method Not Allowed\r\n\r\n")
                    return
                }
                val hostPort = target.split(":")
                val host = hostPort[0]
                // For example "example.com:8443" gives port 8443, while "example.com" with no
                // colon falls back to 443.
                val port = hostPort.getOrNull(1)?.toIntOrNull() ?: 443
                // Consume headers. With credentials set, one must be Basic Proxy-Authorization for them.
                val expected = Base64.encodeToString("$authUser:$authPass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                // With no username set, every client is authorized without needing the header.
                var authorized = authUser.isEmpty()
                // Headers are read up to the blank line that ends them; only Proxy-Authorization
                // is inspected and the others are discarded.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                    val value = line.substringAfter(':').trim()
                    if (line.startsWith("Proxy-Authorization:", ignoreCase = true) &&
                        value.substringBefore(' ').equals("Basic", ignoreCase = true) &&
                        value.substringAfter(' ').trim() == expected
                    ) authorized = true
                }
                if (!authorized) {
                    c.getOutputStream().writeAscii("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n\r\n")
                    return
                }
                // The 200 reply is sent only after dial succeeds; a failed dial throws, so the
                // client is closed with no status line.
                dial(host, port).use { remote ->
                    c.getOutputStream().writeAscii("HTTP/1.1 200 Connection Established\r\n\r\n")
                    pipe(c.getInputStream(), remote.getOutputStream(), c.getOutputStream(), remote.getInputStream())
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "HTTP client error: ${e.message}")
        }
    }

    private fun handleSocksClient(client: Socket) {
        client.soTimeout = READ_TIMEOUT_MS
        try {
            client.use { c ->
                val input = c.getInputStream()
                val output = c.getOutputStream()

                // The greeting is a version byte and a method count, followed by that many method
                // bytes.
                val header = ByteArray(2)
                if (!readFully(input, header)) return
                val nMethods = header[1].toInt() and 0xff
                val methods = ByteArray(nMethods)
                if (!readFully(input, methods)) return

                val needAuth = authUser.isNotEmpty()
                if (needAuth) {
                    // 0x02 is the username/password method; when auth is required and the client
                    // does not offer it, 0xff tells it no method is acceptable.
                    if (methods.none { it == 0x02.toByte() }) {
                        output.write(byteArrayOf(0x05, 0xff.toByte()))
                        return
                    }
                    output.write(byteArrayOf(0x05, 0x02))
                    if (!authenticateSocks(input, output)) return
                } else {
                    output.write(byteArrayOf(0x05, 0x00))
                }

                // The request header is version, command, reserved byte and address type; only
                // command 0x01 (CONNECT) is served, and anything else gets reply 0x07 (command not
                // supported).
                val req = ByteArray(4)
                if (!readFully(input, req)) return
                if (req[1] != 0x01.toByte()) {
                    output.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                    return
                }
                val (host, port) = readSocksAddress(input, req[3]) ?: return
                dial(host, port).use { remote ->
                    output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                    pipe(input, remote.getOutputStream(), output, remote.getInputStream())
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "SOCKS client error: ${e.message}")
        }
    }

    /**
     * Reads the sub-negotiation: version 0x01, a length-prefixed user name, then a length-prefixed
     * password. It replies 0x00 on a match and 0x01 otherwise; a short read returns false with no
     * reply.
     */
    private fun authenticateSocks(input: InputStream, output: OutputStream): Boolean {
        val ver = ByteArray(1)
        if (!readFully(input, ver) || ver[0] != 0x01.toByte()) {
            output.write(byteArrayOf(0x01, 0x01))
            return false
        }
        val ulenBuf = ByteArray(1)
        if (!readFully(input, ulenBuf)) return false
        val ulen = ulenBuf[0].toInt() and 0xff
        val userBytes = ByteArray(ulen)
        if (!readFully(input, userBytes)) return false
        val plenBuf = ByteArray(1)
        if (!readFully(input, plenBuf)) return false
        val plen = plenBuf[0].toInt() and 0xff
        val passBytes = ByteArray(plen)
        if (!readFully(input, passBytes)) return false
        val user = String(userBytes, Charsets.UTF_8)
        val pass = String(passBytes, Charsets.UTF_8)
        val ok = user == authUser && pass == authPass
        output.write(byteArrayOf(0x01, if (ok) 0x00 else 0x01))
        return ok
    }

    /**
     * Address type 0x01 is 4 IPv4 bytes, 0x03 a length-prefixed host name passed unresolved to
     * dial, and 0x04 16 IPv6 bytes; any other type returns null and the handler closes the client.
     */
    private fun readSocksAddress(input: InputStream, atyp: Byte): Pair<String, Int>? {
        val host = when (atyp) {
            0x01.toByte() -> {
                val ip = ByteArray(4)
                if (!readFully(input, ip)) return null
                InetAddress.getByAddress(ip).hostAddress ?: return null
            }
            0x03.toByte() -> {
                val lenBuf = ByteArray(1)
                if (!readFully(input, lenBuf)) return null
                val domain = ByteArray(lenBuf[0].toInt() and 0xff)
                if (!readFully(input, domain)) return null
                String(domain, Charsets.UTF_8)
            }
            0x04.toByte() -> {
                val ip = ByteArray(16)
                if (!readFully(input, ip)) return null
                InetAddress.getByAddress(ip).hostAddress ?: return null
            }
            else -> return null
        }
        val portBuf = ByteArray(2)
        if (!readFully(input, portBuf)) return null
        // The port is big-endian: bytes 0x01 0xBB give 1 × 256 + 187 = 443.
        val port = ((portBuf[0].toInt() and 0xff) shl 8) or (portBuf[1].toInt() and 0xff)
        return host to port
    }

    /**
     * Blocks the handler until both directions finish. Each copy ends at end of stream, on an
     * error or at the read timeout; the enclosing use blocks then close both sockets.
     */
    private fun pipe(clientIn: InputStream, remoteOut: OutputStream, clientOut: OutputStream, remoteIn: InputStream) {
        val t1 = Thread { copyStream(clientIn, remoteOut) }
        val t2 = Thread { copyStream(remoteIn, clientOut) }
        t1.start(); t2.start()
        t1.join(); t2.join()
    }

    private fun copyStream(from: InputStream, to: OutputStream) {
        val buf = ByteArray(8192)
        try {
            while (true) {
                val n = from.read(buf)
                // read returns -1 at end of stream, which ends this direction.
                if (n <= 0) break
                to.write(buf, 0, n)
                // Each chunk is flushed at once so small interactive writes are not held back.
                to.flush()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A single read may return fewer bytes than asked, so it loops until the buffer is full and
     * returns false if the stream ends first.
     */
    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n <= 0) return false
            off += n
        }
        return true
    }

    private fun OutputStream.writeAscii(text: String) {
        write(text.toByteArray(Charsets.US_ASCII))
        flush()
    }

    companion object {
        private const val TAG = "CellularProxyServer"
        /**
         * Connect timeout for outbound dials; the read timeout below applies to both client and
         * remote sockets.
         */
        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val READ_TIMEOUT_MS = 120_000
    }
}
