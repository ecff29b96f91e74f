package com.alnotor.agent.proxy

import android.content.Context
import android.net.ConnectivityManager
import com.alnotor.agent.TestNet
import com.alnotor.stubs.GatewayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class ProxyManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    private val echo = TestNet.echoServer()
    private val http = TestNet.freePort()
    private val socks = TestNet.freePort()
    private val managers = mutableListOf<ProxyManager>()

    private fun manager() = ProxyManager(context).also { managers += it }

    @After
    fun tearDown() {
        managers.forEach { it.disable() }
        echo.close()
    }

    private fun newCellularNetwork(netId: Int) = TestNet.newCellularNetwork(context, netId)

    private fun echoesThrough(port: Int, expectedReply: Int = 0, user: String = "", pass: String = ""): Boolean =
        TestNet.socks5(port, echo.localPort, user, pass).let { (s, reply) ->
            s.use { reply == expectedReply && TestNet.echo(it, "ping") == "ping" }
        }

    @Test
    fun enableWaitsForCellularThenServesUntilDisabled() {
        connectivity.clearAllNetworks()
        val later = Thread {
            Thread.sleep(300)
            val network = newCellularNetwork(5)
            connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        }.apply { start() }
        val pm = manager()
        pm.enable("socks5", http, socks)
        later.join()
        assertTrue(pm.isActive)
        assertTrue(echoesThrough(socks))

        pm.disable()
        assertFalse(pm.userWantsProxy)
        assertFalse(runCatching { Socket("127.0.0.1", socks).close() }.isSuccess)
        assertFalse(ProxyManager(context).restoreIfNeeded())
    }

    @Test
    fun aNewManagerRestoresWhatTheLastEnableSaved() {
        manager().apply {
            enable("both", http, socks, "user", "pass", bindAll = true)
            // The process dies: its ports close, its saved state stays.
            val saved = context.getSharedPreferences("alnotor_proxy_desired", Context.MODE_PRIVATE).all.toMap()
            disable()
            context.getSharedPreferences("alnotor_proxy_desired", Context.MODE_PRIVATE).edit().apply {
                saved.forEach { (k, v) -> if (v is Int) putInt(k, v) else if (v is Boolean) putBoolean(k, v) else putString(k, v as String) }
            }.commit()
        }
        assertTrue(manager().restoreIfNeeded())
        assertTrue(echoesThrough(socks, user = "user", pass = "pass"))
        assertFalse(TestNet.listensOnOneAddress(socks))
        assertFalse(TestNet.listensOnOneAddress(http))
    }

    @Test
    fun rebindsAfterASubscriptionChangeOrALoss() {
        val pm = manager()
        pm.enable("socks5", http, socks)
        val second = newCellularNetwork(11)
        pm.onSubscriptionChanged()
        assertTrue(echoesThrough(socks))
        assertEquals(1, shadowOf(second).boundSocketCount())

        val third = newCellularNetwork(12)
        connectivity.networkCallbacks.single().onLost(second)
        assertTrue(TestNet.eventually { echoesThrough(socks) && shadowOf(third).boundSocketCount() == 1 })
    }

    @Test
    fun aSubscriptionChangeThatFindsNoNetworkLeavesTheProxyForRestore() {
        val pm = manager()
        pm.enable("socks5", http, socks)
        connectivity.clearAllNetworks()
        // Ends the 30 s wait for a network at once, as its timeout would.
        Thread { pm.onSubscriptionChanged() }.apply { start(); Thread.sleep(300); interrupt(); join() }
        assertFalse(pm.isActive)
        val next = newCellularNetwork(13)
        assertTrue(pm.restoreIfNeeded())
        assertTrue(echoesThrough(socks))
        assertEquals(1, shadowOf(next).boundSocketCount())
    }

    @Test
    fun gatewayUsersReachTheLocalProxyThroughTheTunnel() {
        val pm = manager()
        GatewayStandIn("lease-1").use { gateway ->
            pm.enable("socks5", http, socks, tunnel = ProxyManager.TunnelParams("dev-1", "key-1", "lease-1", "127.0.0.1", gateway.phonePort, false))
            assertTrue(TestNet.eventually { echoesThrough(gateway.userPort) })
            assertTrue(echoesThrough(gateway.userPort))
        }
        GatewayStandIn("lease-2").use { gateway ->
            pm.enable("socks5", http, socks, tunnel = ProxyManager.TunnelParams("dev-1", "key-1", "lease-1", "127.0.0.1", gateway.phonePort, false))
            assertFalse(runCatching { echoesThrough(gateway.userPort) }.getOrDefault(false))
        }
    }

    @Test
    fun aTunnelWithoutHostStartsNoClientAndKeepsLoopback() {
        GatewayStandIn("lease-1").use { gateway ->
            manager().enable(
                "socks5", http, socks, "user", "pass", bindAll = true,
                tunnel = ProxyManager.TunnelParams("dev-1", "key-1", "lease-1", "", gateway.phonePort, false),
            )
            assertTrue(TestNet.listensOnOneAddress(socks))
            assertFalse(runCatching { echoesThrough(gateway.userPort, user = "user", pass = "pass") }.getOrDefault(false))
        }
    }
}
