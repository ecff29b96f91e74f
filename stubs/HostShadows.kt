// Stand-in for the parts of a phone's network stack that Robolectric, the app's host here, lacks:
// name lookup on a Network and a cellular network handed to requestNetwork, as a phone with mobile
// data does. Named once for every test and run in robolectric.properties.
package com.alnotor.stubs

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

/** Resolves names through the JVM, so openConnection and the socket factory work on this machine. */
@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}

/** Answers requestNetwork with the network that the shadow reports as cellular, if there is one. */
@Implements(ConnectivityManager::class)
class HostConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, networkCallback)
        allNetworks.firstOrNull {
            getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }?.let { networkCallback.onAvailable(it) }
    }
}
