/*
 * Runs a local proxy bound to a cellular network and, optionally, a tunnel client aimed at a
 * gateway, and keeps the requested settings in shared preferences so they can be rebuilt later.
 * Every start goes through enable. It waits for a cellular Network, records the settings in the
 * last* fields and in preferences, then replaces any running server and tunnel. restoreIfNeeded
 * rebuilds an enable call from preferences, while onSubscriptionChanged and the network-lost
 * callback replay the last* fields. Public entry points are synchronized on the instance, and the
 * lost-network thread takes the same lock before re-enabling.
 */
package com.alnotor.agent.proxy

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Owns [CellularProxyServer] (local forward proxy on the cellular network) and
 * [TunnelClient] (outbound tunnel to the gateway in tunnel mode).
 *
 * Persistence: the intended configuration is mirrored into [SharedPreferences]
 * whenever [enable] is called. After the process is restarted, [restoreIfNeeded]
 * re-binds the cellular proxy and reconnects the tunnel using the cached gateway
 * endpoint.
 */
class ProxyManager(private val context: Context) {

    /**
     * If getSystemService yields null, the elvis throws here, so construction fails instead of any
     * later call.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: throw IllegalStateException("ConnectivityManager unavailable")

    /**
     * This is the callback registered with requestNetwork. It is only cleared by unbindNetwork,
     * which also unregisters it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set in onAvailable. onLost compares against it, so losses of any other network are ignored.
     */
    private var boundNetwork: Network? = null
    private var cellularProxy: CellularProxyServer? = null
    private var tunnelClient: TunnelClient? = null

    /** Last gateway params applied — used by [onSubscriptionChanged] to rebind the tunnel. */
    private var lastTunnel: TunnelParams? = null

    /**
     * These defaults match the fallbacks used in restoreIfNeeded. The fields are replayed by
     * onSubscriptionChanged and by the rebind after a cellular loss.
     */
    private var lastMode: String = "socks5"
    private var lastHttpPort: Int = 1080
    private var lastSocksPort: Int = 1081
    private var lastUser: String = ""
    private var lastPass: String = ""
    private var lastBindAll: Boolean = false

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True once [enable] succeeded and cellular is bound. */
    var isActive: Boolean = false
        private set

    /** User intent: when false, [restoreIfNeeded] does not auto-restore. */
    var userWantsProxy: Boolean
        get() = prefs.getBoolean(KEY_USER_WANT, true)
        set(value) = prefs.edit().putBoolean(KEY_USER_WANT, value).apply()

    /**
     * Built from preferences only when both host and leaseId are non-blank (see
     * loadTunnelFromPrefs).
     */
    data class TunnelParams(
        val deviceId: String,
        val apiKey: String,
        val leaseId: String,
        val host: String,
        val port: Int,
        val tls: Boolean,
    )

    /**
     * Start both: the local cellular proxy and the gateway tunnel when [tunnel]
     * is non-null and has a host and lease. Persists the desired state so it can
     * be restored later.
     *
     * When [tunnel] is set, [bindAll] is forced false. Calls on other threads wait for it.
     */
    @Synchronized
    fun enable(
        mode: String,
        httpPort: Int,
        socksPort: Int,
        username: String = "",
        password: String = "",
        bindAll: Boolean = false,
        tunnel: TunnelParams? = null,
    ) {
        // The wait below drops the current network callback first, so until this succeeds nothing is bound.
        isActive = false
        // This blocks for up to 30 000 ms while holding the instance lock, so other synchronized
        // calls wait. On timeout it throws before the last* fields or preferences are touched.
        val cellular = awaitCellularNetwork(NETWORK_WAIT_MS)
            ?: throw IllegalStateException(
                "Sin red de datos móviles. Activa datos móviles (SIM) y espera cobertura."
            )

        // For example, a non-null tunnel with bindAll true gives false, and that false is what
        // gets persisted and replayed.
        val effectiveBindAll = if (tunnel != null) false else bindAll
        lastMode = mode
        lastHttpPort = httpPort
        lastSocksPort = socksPort
        lastUser = username
        lastPass = password
        lastBindAll = effectiveBindAll
        lastTunnel = tunnel
        // Enabling re-arms auto-restore even after an earlier disable that cleared it.
        userWantsProxy = true

        persistDesired(mode, httpPort, socksPort, username, password, effectiveBindAll, tunnel)

        // The old tunnel and server are stopped before the new server starts on httpPort and
        // socksPort. The new tunnel forwards into socksPort of the new server.
        tunnelClient?.stop()
        tunnelClient = null
        cellularProxy?.stop()

        cellularProxy = CellularProxyServer(cellular).also {
            it.start(mode, httpPort, socksPort, username, password, effectiveBindAll)
        }

        // A tunnel with a blank host or lease is still persisted but not started, and
        // loadTunnelFromPrefs later returns null for it.
        if (tunnel != null && tunnel.host.isNotBlank() && tunnel.leaseId.isNotBlank()) {
            tunnelClient = TunnelClient(
                deviceId = tunnel.deviceId,
                apiKey = tunnel.apiKey,
                leaseId = tunnel.leaseId,
                gwHost = tunnel.host,
                gwPort = tunnel.port,
                tls = tunnel.tls,
                localSocksPort = socksPort,
            ).also { it.start() }
            Log.i(TAG, "Tunnel client started → ${tunnel.host}:${tunnel.port} lease=${tunnel.leaseId}")
        }

        // This is reached only if both start calls returned without throwing.
        isActive = true
        Log.i(
            TAG,
            "Proxy enabled mode=$mode http=$httpPort socks=$socksPort auth=${username.isNotEmpty()} " +
                "bindAll=$effectiveBindAll tunnel=${tunnel != null}",
        )
    }

    /**
     * With clearUserWant false the stored user intent survives. clearDesired still erases
     * KEY_WANT, so restoreIfNeeded returns false until enable runs again.
     */
    @Synchronized
    fun disable(clearUserWant: Boolean = true) {
        if (clearUserWant) {
            userWantsProxy = false
        }
        // clearDesired reads userWantsProxy after the line above, so the value it preserves is the
        // updated one.
        clearDesired()

        tunnelClient?.stop()
        tunnelClient = null
        cellularProxy?.stop()
        cellularProxy = null
        // Unregistering the callback stops onLost from scheduling further rebinds.
        unbindNetwork()
        isActive = false

        // Credentials and tunnel are dropped from memory, but mode, ports and bindAll keep their
        // last values.
        lastUser = ""
        lastPass = ""
        lastTunnel = null
        Log.i(TAG, "Proxy disabled clearUserWant=$clearUserWant")
    }

    /**
     * Re-bind after process death if the user previously enabled the proxy.
     * Safe no-op when already active or no persisted state exists.
     */
    @Synchronized
    fun restoreIfNeeded(): Boolean {
        // Checks run in order: already running gives true; user opt-out gives false; no KEY_WANT
        // (never enabled, or disabled since) gives false.
        if (isActive) return true
        if (!userWantsProxy) return false
        if (!prefs.getBoolean(KEY_WANT, false)) return false

        val mode = prefs.getString(KEY_MODE, "socks5") ?: "socks5"
        val httpPort = prefs.getInt(KEY_HTTP, 1080)
        val socksPort = prefs.getInt(KEY_SOCKS, 1081)
        val user = prefs.getString(KEY_USER, "") ?: ""
        val pass = prefs.getString(KEY_PASS, "") ?: ""
        // When no bind_all entry exists, a non-empty stored user makes this true and an empty one
        // makes it false.
        val bindAll = prefs.getBoolean(KEY_BIND, user.isNotEmpty())
        val tunnel = loadTunnelFromPrefs()

        // Failures from enable, such as no cellular network within 30 s, are logged and reported
        // as false instead of thrown.
        return try {
            enable(mode, httpPort, socksPort, user, pass, bindAll, tunnel)
            true
        } catch (e: Exception) {
            Log.w(TAG, "proxy restore failed (will retry via backend): ${e.message}")
            false
        }
    }

    /**
     * Rebinds the local cellular proxy and reconnects the tunnel so they pick up
     * the current cellular [Network] and gateway endpoint.
     */
    @Synchronized
    fun onSubscriptionChanged() {
        if (!isActive && !prefs.getBoolean(KEY_WANT, false)) return
        Log.i(TAG, "Subscription changed — rebinding proxy")
        try {
            if (isActive) {
                // These in-memory values are the same ones enable persisted last, so preferences
                // are not re-read here.
                enable(lastMode, lastHttpPort, lastSocksPort, lastUser, lastPass, lastBindAll, lastTunnel)
            } else {
                // restoreIfNeeded catches its own enable failures, so the catch below matters
                // mainly for the active branch.
                restoreIfNeeded()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to rebind proxy after subscription change", e)
        }
    }

    private fun persistDesired(
        mode: String,
        httpPort: Int,
        socksPort: Int,
        username: String,
        password: String,
        bindAll: Boolean,
        tunnel: TunnelParams?,
    ) {
        // All keys go into one editor. The block passed to .apply { } is Kotlin's scope function,
        // and only the final .apply() commits, asynchronously.
        prefs.edit()
            .putBoolean(KEY_WANT, true)
            .putBoolean(KEY_USER_WANT, true)
            .putString(KEY_MODE, mode)
            .putInt(KEY_HTTP, httpPort)
            .putInt(KEY_SOCKS, socksPort)
            .putString(KEY_USER, username)
            .putString(KEY_PASS, password)
            .putBoolean(KEY_BIND, bindAll)
            .apply {
                if (tunnel != null) {
                    putString(KEY_TUN_HOST, tunnel.host)
                    putInt(KEY_TUN_PORT, tunnel.port)
                    putBoolean(KEY_TUN_TLS, tunnel.tls)
                    putString(KEY_TUN_LEASE, tunnel.leaseId)
                    putString(KEY_TUN_DEVICE, tunnel.deviceId)
                    putString(KEY_TUN_KEY, tunnel.apiKey)
                } else {
                    // Removing these keys keeps a gateway from an earlier enable from being
                    // restored when the current call has no tunnel.
                    remove(KEY_TUN_HOST)
                    remove(KEY_TUN_PORT)
                    remove(KEY_TUN_TLS)
                    remove(KEY_TUN_LEASE)
                    remove(KEY_TUN_DEVICE)
                    remove(KEY_TUN_KEY)
                }
            }
            .apply()
    }

    /**
     * Editor.clear() is applied before the puts of the same edit, so every key is wiped except
     * KEY_USER_WANT, which is rewritten.
     */
    private fun clearDesired() {
        val userWant = userWantsProxy
        prefs.edit()
            .clear()
            .putBoolean(KEY_USER_WANT, userWant)
            .apply()
    }

    private fun loadTunnelFromPrefs(): TunnelParams? {
        val host = prefs.getString(KEY_TUN_HOST, "") ?: ""
        val leaseId = prefs.getString(KEY_TUN_LEASE, "") ?: ""
        if (host.isBlank() || leaseId.isBlank()) return null
        // A missing port falls back to 9443 and a missing TLS flag to false.
        return TunnelParams(
            deviceId = prefs.getString(KEY_TUN_DEVICE, "") ?: "",
            apiKey = prefs.getString(KEY_TUN_KEY, "") ?: "",
            leaseId = leaseId,
            host = host,
            port = prefs.getInt(KEY_TUN_PORT, 9443),
            tls = prefs.getBoolean(KEY_TUN_TLS, false),
        )
    }

    /**
     * Any previous request is unregistered first, so at most one callback stays registered through
     * this field.
     */
    private fun awaitCellularNetwork(timeoutMs: Long): Network? {
        unbindNetwork()
        val latch = CountDownLatch(1)
        // Written on the callback thread and read after latch.await, which orders the write before
        // the read.
        var selected: Network? = null

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                boundNetwork = network
                selected = network
                latch.countDown()
            }

            override fun onLost(network: Network) {
                if (boundNetwork != network) return
                Log.w(TAG, "cellular network lost — scheduling rebind")
                // enable waits for onAvailable, which arrives through network callbacks, so the
                // rebind runs on its own thread instead of blocking inside onLost.
                Thread {
                    try {
                        Thread.sleep(750)
                        synchronized(this@ProxyManager) {
                            // Checked again under the lock, so a disable that ran during the 750
                            // ms sleep cancels the rebind.
                            if (!userWantsProxy || !prefs.getBoolean(KEY_WANT, false)) return@Thread
                            enable(
                                lastMode,
                                lastHttpPort,
                                lastSocksPort,
                                lastUser,
                                lastPass,
                                lastBindAll,
                                lastTunnel,
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to rebind after cellular loss", e)
                        // A failed rebind leaves the manager marked inactive.
                        isActive = false
                    }
                }.start()
            }
        }
        networkCallback = cb
        // The callback stays registered after onAvailable, which is why onLost can fire later for
        // the same network.
        connectivityManager.requestNetwork(request, cb)

        val ok = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        // On timeout the request is withdrawn so a late onAvailable cannot set boundNetwork.
        if (!ok) {
            unbindNetwork()
            return null
        }
        return selected
    }

    private fun unbindNetwork() {
        networkCallback?.let {
            try {
                // Exceptions from unregistering, such as for an already-removed callback, are
                // ignored so the fields below are still reset.
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        networkCallback = null
        boundNetwork = null
    }

    companion object {
        private const val TAG = "ProxyManager"
        private const val PREFS_NAME = "alnotor_proxy_desired"
        private const val NETWORK_WAIT_MS = 30_000L

        /**
         * These keys live in the PREFS_NAME file, and clearDesired erases all of them except
         * KEY_USER_WANT.
         */
        private const val KEY_WANT = "want"
        private const val KEY_USER_WANT = "user_want"
        private const val KEY_MODE = "mode"
        private const val KEY_HTTP = "http_port"
        private const val KEY_SOCKS = "socks_port"
        private const val KEY_USER = "user"
        private const val KEY_PASS = "pass"
        private const val KEY_BIND = "bind_all"
        private const val KEY_TUN_HOST = "tun_host"
        private const val KEY_TUN_PORT = "tun_port"
        private const val KEY_TUN_TLS = "tun_tls"
        private const val KEY_TUN_LEASE = "tun_lease"
        private const val KEY_TUN_DEVICE = "tun_device"
        private const val KEY_TUN_KEY = "tun_key"
    }
}
