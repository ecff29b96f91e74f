package com.alnotor.agent.proxy

import com.alnotor.agent.TestNet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CellularProxyServerTest {
    private val network = ShadowNetwork.newInstance(7)
    private val proxy = CellularProxyServer(network)
    private val echo = TestNet.echoServer()
    private val port = TestNet.freePort()

    @After
    fun tearDown() {
        proxy.stop()
        echo.close()
    }

    @Test
    fun socks5WithoutAuthDialsThroughTheCellularNetwork() {
        proxy.start("socks5", TestNet.freePort(), port, bindAll = true)
        assertTrue(TestNet.listensOnOneAddress(port))
        val (s, reply) = TestNet.socks5(port, echo.localPort)
        s.use {
            assertEquals(0, reply)
            assertEquals("ping", TestNet.echo(it, "ping"))
        }
        assertEquals(1, shadowOf(network).boundSocketCount())
    }

    @Test
    fun userAndPasswordGuardSocks5AndHttpConnect() {
        val httpPort = TestNet.freePort()
        proxy.start("both", httpPort, port, "user", "pass")
        TestNet.socks5(port, echo.localPort, "user", "pass").let { (s, reply) ->
            s.use {
                assertEquals(0, reply)
                assertEquals("pong", TestNet.echo(it, "pong"))
            }
        }
        assertEquals(1, TestNet.socks5(port, echo.localPort, "user", "wrong").let { (s, r) -> s.close(); r })
        // A client offering no username/password method is refused with 0xFF.
        assertEquals(0xff.toByte().toInt(), TestNet.socks5(port, echo.localPort).let { (s, r) -> s.close(); r })
        // "dXNlcjpwYXNz" is Basic's Base64 of "user:pass".
        for ((auth, status) in listOf("" to "407", "Proxy-Authorization: Basic dXNlcjp3cm9uZw==\r\n" to "407", "Proxy-Authorization: Basic dXNlcjpwYXNz\r\n" to "200")) {
            Socket("127.0.0.1", httpPort).use { s ->
                s.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n$auth\r\n".toByteArray())
                assertEquals(status, s.getInputStream().bufferedReader().readLine().split(" ")[1])
            }
        }
        assertEquals(2, shadowOf(network).boundSocketCount())
    }

    @Test
    fun httpConnectTunnelsAndOtherMethodsGet405() {
        proxy.start("http", port, TestNet.freePort())
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            val reader = s.getInputStream().bufferedReader()
            assertEquals("HTTP/1.1 200 Connection Established", reader.readLine())
            assertEquals("", reader.readLine())
            s.getOutputStream().write("hello\n".toByteArray())
            assertEquals("hello", reader.readLine())
        }
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("GET http://example.test/ HTTP/1.1\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.1 405 Method Not Allowed", s.getInputStream().bufferedReader().readLine())
        }
        assertEquals(1, shadowOf(network).boundSocketCount())
    }
}
