// Stand-in for the gateway, a server that can't be had here. It takes the phone's tunnel
// connections on one port, keeping those whose first line names its lease, and its users on
// another port; each user is joined to a waiting phone connection and bytes are copied both ways.
package com.alnotor.stubs

import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class GatewayStandIn(private val leaseId: String) : AutoCloseable {
    private val phoneServer = ServerSocket(0)
    private val userServer = ServerSocket(0)
    private val waiting = LinkedBlockingQueue<Socket>()

    val phonePort: Int get() = phoneServer.localPort
    val userPort: Int get() = userServer.localPort

    init {
        accept(phoneServer) { phone ->
            // Line: TUNNEL <deviceId> <apiKey> <leaseId>
            val words = readLine(phone.getInputStream()).split(" ")
            if (words.size == 4 && words[0] == "TUNNEL" && words[3] == leaseId) waiting.put(phone) else phone.close()
        }
        accept(userServer) { user ->
            val phone = waiting.poll(3, TimeUnit.SECONDS)
            if (phone == null) user.close() else join(user, phone)
        }
    }

    private fun accept(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (_: Exception) { break }
            thread(isDaemon = true) { try { handle(s) } catch (_: Exception) { s.close() } }
        }
    }

    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return sb.toString()
            sb.append(c.toChar())
        }
    }

    private fun join(a: Socket, b: Socket) {
        thread(isDaemon = true) { copy(b, a) }
        copy(a, b)
    }

    private fun copy(from: Socket, to: Socket) {
        try { from.getInputStream().copyTo(to.getOutputStream()) } catch (_: Exception) {}
        from.close()
        to.close()
    }

    override fun close() {
        phoneServer.close()
        userServer.close()
        waiting.forEach { it.close() }
    }
}
