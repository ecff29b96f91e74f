package com.alnotor.agent.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import com.alnotor.agent.DeviceConfig
import com.alnotor.agent.TestNet
import com.alnotor.stubs.AndroidKeyStoreStandIn
import com.alnotor.stubs.RelaySpeedTestStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class ConnectivityProbeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val probe = ConnectivityProbe(context)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        DeviceConfig.savePairing(context, "dev-1", "key-1", null, null)
    }

    @Test
    fun speedTestMeasuresOverCellularWithTheDeviceHeaders() {
        val cellular = TestNet.newCellularNetwork(context, 3)
        RelaySpeedTestStandIn("dev-1", "key-1").use { relay ->
            ShadowSystemProperties.override("persist.alnotor.speedtest_url", relay.baseUrl)
            val result = probe.runSpeedTest(DeviceConfig.load(context))
            assertTrue(result.error, result.success)
            assertTrue(probe.speedtestDownMbps!! > 0)
            assertNotNull(probe.speedtestUpMbps)
            assertEquals("speedtest", probe.speedSource)
            // The download and the upload each open a socket on the cellular network.
            assertEquals(2, shadowOf(cellular).boundSocketCount())
        }
    }

    @Test
    fun speedTestReportsHttpErrorsAndAMissingCellularNetwork() {
        RelaySpeedTestStandIn("dev-1", "another-key").use { relay ->
            DeviceConfig.saveServerOverride(context, relay.baseUrl, allowInsecure = true)
            val result = probe.runSpeedTest(DeviceConfig.load(context))
            assertEquals(ConnectivityProbe.SpeedTestResult(false, "Servidor respondió HTTP 401"), result)
            assertNull(probe.speedtestDownMbps)
        }
        shadowOf(connectivity).clearAllNetworks()
        assertEquals(false, probe.runSpeedTest(DeviceConfig.load(context)).success)
        assertEquals("link_estimate", probe.speedSource)
    }

    @Test
    fun linkFiguresAndEgressComeFromTheReportedNetworks() {
        assertEquals("wifi", probe.publicIpInfo().egress)

        val cellular = TestNet.newCellularNetwork(context, 4)
        shadowOf(connectivity).setLinkProperties(cellular, LinkProperties().apply {
            addLinkAddress(LinkAddress("2001:db8::5/64"))
            addLinkAddress(LinkAddress("100.64.0.7/10"))
        })
        connectivity.getNetworkCapabilities(cellular)!!.apply {
            setLinkDownstreamBandwidthKbps(15600)
            setLinkUpstreamBandwidthKbps(0)
        }
        assertEquals("100.64.0.7", probe.cellularIp)
        assertEquals(15.6, probe.linkDownMbps!!, 0.0)
        assertNull(probe.linkUpMbps)
        assertEquals("cellular", probe.publicIpInfo().egress)

        shadowOf(connectivity).clearAllNetworks()
        assertNull(probe.publicIpInfo().egress)
        assertNull(probe.cellularIp)
        assertNull(probe.linkDownMbps)
    }
}
