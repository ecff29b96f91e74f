// The app's start on its host: runs MainActivity under Robolectric with the stand-ins of stubs/,
// lets its threads work, then prints what the app did. The carrier's USSD replies come from
// stubs/ussd-replies.properties; a SOCKS5 proxy on port -Dagent.socks.port (default 1081) is
// saved as wanted, as an earlier enable leaves it. Run: mvn -B test -Dtest=AgentHostRun
package com.alnotor.stubs

import android.content.Context
import com.alnotor.agent.DeviceConfig
import com.alnotor.agent.MainActivity
import com.alnotor.agent.telephony.UssdDataBalanceFetcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.Socket
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class AgentHostRun {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        Properties().apply { File("stubs/ussd-replies.properties").reader().use { load(it) } }
            .forEach { (request, reply) -> CarrierTelephony.replies[request as String] = reply as String }
        val socksPort = System.getProperty("agent.socks.port", "1081").toInt()
        context.getSharedPreferences("alnotor_proxy_desired", Context.MODE_PRIVATE).edit()
            .putBoolean("want", true).putString("mode", "socks5").putInt("socks_port", socksPort).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) { if (UssdDataBalanceFetcher.loadCached(context) == null) Thread.sleep(100) }

        val config = DeviceConfig.load(context)
        val listening = runCatching { Socket("127.0.0.1", socksPort).close() }.isSuccess
        println("screen:        ${activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0).javaClass.simpleName}")
        println("device id:     ${config.deviceId}")
        println("socket URL:    ${config.wsUrl}")
        println("proxy restore: SOCKS5 on 127.0.0.1:$socksPort listening=$listening")
        println("data balance:  ${UssdDataBalanceFetcher.loadCached(context)}")
    }
}
