package com.alnotor.agent

import android.app.Activity
import android.os.Bundle
import com.alnotor.agent.proxy.ProxyManager
import com.alnotor.agent.telephony.UssdDataBalanceFetcher

/**
 * Launcher screen: shows the backdrop, makes sure the device id exists, then restores the proxy
 * that was enabled before a restart and refreshes the data balance off the main thread.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(PortalBackdropView(this))
        DeviceConfig.load(this)
        Thread {
            ProxyManager(applicationContext).restoreIfNeeded()
            UssdDataBalanceFetcher.fetchIfNeeded(applicationContext)
        }.start()
    }
}
