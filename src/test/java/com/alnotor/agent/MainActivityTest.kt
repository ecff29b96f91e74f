package com.alnotor.agent

import android.content.Context
import android.net.ConnectivityManager
import com.alnotor.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @Test
    fun startRestoresTheWantedProxyBehindTheBackdrop() {
        val port = TestNet.freePort()
        context.getSharedPreferences("alnotor_proxy_desired", Context.MODE_PRIVATE).edit()
            .putBoolean("want", true).putString("mode", "socks5").putInt("socks_port", port).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is PortalBackdropView)
        val echo = TestNet.echoServer()
        assertTrue(TestNet.eventually { TestNet.socks5(port, echo.localPort).let { (s, reply) -> s.use { reply == 0 } } })
        // The start loaded DeviceConfig, which made the device id.
        assertTrue(context.getSharedPreferences("alnotor_config", Context.MODE_PRIVATE).contains("device_id"))
    }

    @Test
    fun startWithNothingSavedServesNothing() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Thread.sleep(500)
        // No proxy asked for the cellular network, so none was started.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
    }
}
