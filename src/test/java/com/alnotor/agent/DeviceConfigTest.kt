package com.alnotor.agent

import android.content.Context
import com.alnotor.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("alnotor_config", Context.MODE_PRIVATE)

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    /** Every value in every SharedPreferences file of the app. */
    private fun storedValues(): List<String> =
        File(context.dataDir, "shared_prefs").listFiles().orEmpty().flatMap { f ->
            context.getSharedPreferences(f.name.removeSuffix(".xml"), Context.MODE_PRIVATE).all.values.map { it.toString() }
        }

    @Test
    fun pairingKeepsTheKeyEncryptedAndUnpairingForgetsIt() {
        DeviceConfig.savePairing(context, "dev-1", "key-secret-42", "https://relay.test/v1", null, "Phone A")
        val config = DeviceConfig.load(context)
        assertEquals("dev-1", config.deviceId)
        assertEquals("key-secret-42", config.apiKey)
        assertEquals("wss://relay.test/v1/devices/connect", config.wsUrl)
        assertTrue(DeviceConfig.isPaired(context))
        assertEquals("Phone A", DeviceConfig.deviceName(context))
        val values = storedValues()
        assertTrue(values.contains("dev-1"))
        assertFalse(values.any { it.contains("key-secret-42") })

        DeviceConfig.clearPairing(context)
        assertFalse(DeviceConfig.isPaired(context))
        assertEquals("", DeviceConfig.load(context).apiKey)
    }

    @Test
    fun legacyKeysMoveIntoSecureStore() {
        prefs.edit().putString("api_key", "legacy-key").commit()
        assertEquals("legacy-key", DeviceConfig.load(context).apiKey)
        assertFalse(prefs.contains("api_key"))

        DeviceConfig.clearPairing(context)
        ShadowSystemProperties.override("persist.alnotor.api_key", "prop-key")
        assertEquals("prop-key", DeviceConfig.load(context).apiKey)
        assertTrue(DeviceConfig.isPaired(context))
        assertFalse(storedValues().any { it.contains("prop-key") })
    }

    @Test
    fun endpointsAreTlsUnlessInsecureIsAllowed() {
        assertEquals("wss://relay.example/v1/devices/connect", DeviceConfig.load(context).wsUrl)
        assertEquals("https://relay.example", DeviceConfig.normalizeServer("relay.example", false))
        assertEquals("https://h/x", DeviceConfig.normalizeServer("wss://h/x", false))
        assertEquals("http://h", DeviceConfig.normalizeServer("ws://h", true))
        assertEquals("https://h", DeviceConfig.normalizeServer("ws://h", false))
        assertEquals("https://h", DeviceConfig.enforceTLS("http://h/"))
        assertEquals("wss://h/devices/connect", DeviceConfig.normalizeWs("ws://h/devices/connect", false))
        assertEquals("ws://h/devices/connect", DeviceConfig.normalizeWs("ws://h/devices/connect", true))
        assertEquals("ws://h/devices/connect", DeviceConfig.normalizeWs("http://h", true))
        assertEquals("wss://h/devices/connect", DeviceConfig.normalizeWs("h", false))
        assertEquals("wss://relay.example/v1/devices/connect", DeviceConfig.enforceWSS("https://relay.example/v1"))
    }

    @Test
    fun serverOverrideDerivesTheSocketUrl() {
        DeviceConfig.saveServerOverride(context, "http://host.test:8080", true)
        assertTrue(DeviceConfig.allowInsecure(context))
        DeviceConfig.load(context).let {
            assertEquals("http://host.test:8080", it.serverUrl)
            assertEquals("ws://host.test:8080/devices/connect", it.wsUrl)
        }
        DeviceConfig.saveServerOverride(context, "http://host.test:8080", false)
        DeviceConfig.load(context).let {
            assertEquals("https://host.test:8080", it.serverUrl)
            assertEquals("wss://host.test:8080/devices/connect", it.wsUrl)
        }
    }
}
