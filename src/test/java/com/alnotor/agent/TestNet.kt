package com.alnotor.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Loopback and network helpers shared by the tests. */
object TestNet {
    /** Replaces every network with one new cellular network, as a new SIM or a reconnect gives. */
    fun newCellularNetwork(context: Context, netId: Int): Network {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        connectivity.clearAllNetworks()
        val network = ShadowNetwork.newInstance(netId)
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, true))
        connectivity.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) },
        )
        return network
    }

    /** Whether [check] passes within about six seconds; an exception counts as not yet. */
    fun eventually(check: () -> Boolean): Boolean {
        repeat(60) {
            if (try { check() } catch (_: Exception) { false }) return true
            Thread.sleep(100)
        }
        return false
    }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** A server on this machine that sends back whatever it reads. */
    fun echoServer(): ServerSocket = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    /** Opens a SOCKS5 CONNECT to 127.0.0.1:[targetPort]; returns the reply code of the last step. */
    fun socks5(proxyPort: Int, targetPort: Int, user: String = "", pass: String = ""): Pair<Socket, Int> {
        val s = Socket("127.0.0.1", proxyPort).apply { soTimeout = 10_000 }
        val out = s.getOutputStream()
        val input = DataInputStream(s.getInputStream())
        out.write(byteArrayOf(5, 1, if (user.isEmpty()) 0 else 2))
        val method = ByteArray(2).also { input.readFully(it) }[1].toInt()
        if (method == 2) {
            out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + pass.length.toByte() + pass.toByteArray())
            val status = ByteArray(2).also { input.readFully(it) }[1].toInt()
            if (status != 0) return s to status
        } else if (method != 0) {
            return s to method
        }
        out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (targetPort shr 8).toByte(), targetPort.toByte()))
        return s to ByteArray(10).also { input.readFully(it) }[1].toInt()
    }

    /** Whether the TCP listener on [port] is bound to one address rather than to all (from /proc/net). */
    fun listensOnOneAddress(port: Int): Boolean =
        listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }
            .map { it.trim().split(Regex("\\s+")) }
            .single { it[3] == "0A" && it[1].endsWith(":%04X".format(port)) }[1]
            .substringBefore(':').any { it != '0' }

    /** Sends a line through [s] and reads back what comes. */
    fun echo(s: Socket, text: String): String {
        s.getOutputStream().write(text.toByteArray())
        return String(ByteArray(text.length).also { DataInputStream(s.getInputStream()).readFully(it) })
    }
}
