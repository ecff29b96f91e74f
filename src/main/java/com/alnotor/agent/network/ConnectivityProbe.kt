/*
 * Probes the device's network paths: it reads link bandwidth estimates and IPv4 addresses from
 * ConnectivityManager, finds the public IP seen from each Wi-Fi and cellular network through
 * ipify, and runs a download and upload speed test over the cellular network against the
 * configured server. Public IPs are cached in volatile fields with a five-minute lifetime, and
 * publicIpInfo starts a background refresh when that cache is stale. An AtomicBoolean keeps such
 * background refreshes to one at a time. runSpeedTest stores its truncated Mbps results and
 * refreshes the public IPs after a successful download. Callers read the results through the
 * getter properties.
 */
package com.alnotor.agent.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.alnotor.agent.DeviceConfig
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

class ConnectivityProbe(private val context: Context) {

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val gson = Gson()

    /**
     * Both stay null until a download succeeds; the upload value can stay null even then.
     */
    @Volatile private var lastSpeedtestDown: Double? = null
    @Volatile private var lastSpeedtestUp: Double? = null
    @Volatile private var cachedWifiPublic: String? = null
    @Volatile private var cachedCellPublic: String? = null
    @Volatile private var publicIpsFetchedAt: Long = 0L
    /**
     * Cache lifetime is 5 × 60 × 1000 = 300,000 ms.
     */
    private val publicIpTtlMs = 5 * 60 * 1000L
    private val publicIpRefreshing = AtomicBoolean(false)

    /**
     * Set to "speedtest" as soon as a cellular network exists, even if the test then fails.
     */
    @Volatile var speedSource: String = "link_estimate"
        private set

    val cellularIp: String? get() = ipv4OnTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    /**
     * Each read queries the network capabilities again; nothing is cached.
     */
    val linkDownMbps: Double? get() = linkBandwidthMbps()?.first
    val linkUpMbps: Double? get() = linkBandwidthMbps()?.second
    val speedtestDownMbps: Double? get() = lastSpeedtestDown
    val speedtestUpMbps: Double? get() = lastSpeedtestUp

    data class PublicIpInfo(
        val wifi: String? = null,
        val cellular: String? = null,
        val egress: String? = null,
    ) {
        /**
         * With egress null, Wi-Fi is preferred over cellular.
         */
        val primary: String?
            get() = when (egress) {
                "wifi" -> wifi
                "cellular" -> cellular
                else -> wifi ?: cellular
            }
    }

    // Without an explicit refresh, a stale cache is refreshed on a background thread
    // and the current cached values are returned meanwhile.
    fun publicIpInfo(refresh: Boolean = false): PublicIpInfo {
        val now = System.currentTimeMillis()
        // Because && binds tighter than ||, the cache is stale when both addresses are null or
        // when more than the TTL has passed since the last fetch.
        val stale = cachedWifiPublic == null && cachedCellPublic == null
            || now - publicIpsFetchedAt > publicIpTtlMs
        // An explicit refresh blocks the caller on network I/O for every endpoint tried.
        if (refresh) {
            refreshPublicIps()
        } else if (stale && publicIpRefreshing.compareAndSet(false, true)) {
            Thread {
                try {
                    refreshPublicIps()
                } finally {
                    // Clearing the flag in finally lets later calls retry even if the refresh
                    // threw.
                    publicIpRefreshing.set(false)
                }
            }.start()
        }
        // Returns immediately, so the first call can report null addresses while the background
        // fetch is still running.
        return buildPublicIpInfo()
    }

    fun publicIp(config: DeviceConfig): String? = publicIpInfo().primary

    fun refreshPublicIps() {
        // The two networks are queried one after the other, and an absent network overwrites its
        // earlier cached address with null.
        cachedWifiPublic = fetchPublicIpOnNetwork(wifiNetwork())
        cachedCellPublic = fetchPublicIpOnNetwork(cellularNetwork())
        publicIpsFetchedAt = System.currentTimeMillis()
        Log.i(TAG, "Public IPs wifi=$cachedWifiPublic cell=$cachedCellPublic")
    }

    private fun buildPublicIpInfo(): PublicIpInfo {
        val hasWifi = wifiNetwork() != null
        val hasCell = cellularNetwork() != null
        val egress = when {
            hasWifi -> "wifi"
            hasCell -> "cellular"
            else -> null
        }
        return PublicIpInfo(
            wifi = cachedWifiPublic,
            cellular = cachedCellPublic,
            egress = egress,
        )
    }

    /**
     * Tries the endpoints in order and returns the first reply that passes the IPv4 check; an IPv6
     * reply fails it and the next endpoint is tried.
     */
    private fun fetchPublicIpOnNetwork(network: Network?): String? {
        if (network == null) return null
        for (url in PUBLIC_IP_ENDPOINTS) {
            val ip = httpGetUrlOnNetwork(network, url)?.trim()
            if (!ip.isNullOrBlank() && looksLikePublicIpv4(ip)) return ip
        }
        return null
    }

    private fun looksLikePublicIpv4(value: String): Boolean {
        val parts = value.split(".")
        if (parts.size != 4) return false
        // Invalid octets are dropped here, so the size check below catches them.
        val octets = parts.mapNotNull { it.toIntOrNull()?.takeIf { o -> o in 0..255 } }
        if (octets.size != 4) return false
        val a = octets[0]
        if (a == 10) return false
        if (a == 172 && octets[1] in 16..31) return false
        if (a == 192 && octets[1] == 168) return false
        if (a == 127) return false
        return true
    }

    /**
     * The URL is built outside the try, so a malformed base URL propagates as
     * MalformedURLException.
     */
    @Throws(MalformedURLException::class)
    fun runSpeedTest(config: DeviceConfig): SpeedTestResult {
        val network = cellularNetwork()
            ?: return SpeedTestResult(false, "Sin red móvil / eSIM activa para medir").also {
                speedSource = "link_estimate"
            }
        speedSource = "speedtest"
        // speedTestUrl overrides serverUrl, and trailing slashes are trimmed to avoid a double
        // slash in the path.
        val base = (config.speedTestUrl ?: config.serverUrl).trimEnd('/')
        val downloadUrl = URL("$base/internal/speed-test/chunk")

        // The timer starts before connecting, so connection setup and server response time count
        // against the rate.
        val downStart = System.nanoTime()
        return try {
            val conn = network.openConnection(downloadUrl) as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("X-Device-Id", config.deviceId)
            conn.setRequestProperty("X-Device-Key", config.apiKey)
            conn.connect()
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                SpeedTestResult(false, "Servidor respondió HTTP ${conn.responseCode}")
            } else {
                val bytes = conn.inputStream.use { drain(it) }
                conn.disconnect()
                val seconds = (System.nanoTime() - downStart) / 1e9
                if (seconds <= 0 || bytes <= 0) {
                    SpeedTestResult(false, "Descarga vacía")
                } else {
                    // For example, 5,000,000 bytes in 2 s is 40,000,000 bits / 2 / 1e6 = 20.0
                    // Mbps; 20.37 is truncated to 20.3.
                    val mbps = bytes * 8.0 / seconds / 1e6
                    lastSpeedtestDown = (mbps * 10).toInt() / 10.0
                    // The upload runs only after a successful download, and its failure still
                    // yields a successful result.
                    lastSpeedtestUp = measureUpload(network, config, base)
                    refreshPublicIps()
                    SpeedTestResult(true)
                }
            }
        } catch (ex: Exception) {
            // Any exception becomes a failed result, and speedSource stays "speedtest".
            SpeedTestResult(false, ex.message ?: "Error de descarga")
        }
    }

    /**
     * Follows redirects; non-2xx responses and exceptions both give null.
     */
    private fun httpGetUrlOnNetwork(network: Network, url: String): String? {
        return try {
            val conn = network.openConnection(URL(url)) as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return null
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "HTTP GET $url failed", e)
            null
        }
    }

    private fun measureUpload(network: Network, config: DeviceConfig, base: String): Double? {
        // Sends 256 KiB as 32 writes of the same 8 KiB zero-filled buffer.
        val payloadSize = 256 * 1024
        val chunk = ByteArray(8 * 1024)
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = payloadSize.toLong()
            override fun writeTo(sink: BufferedSink) {
                var sent = 0
                while (sent < payloadSize) {
                    val n = minOf(chunk.size, payloadSize - sent)
                    sink.write(chunk, 0, n)
                    sent += n
                }
            }
        }
        // The network's socket factory binds the upload to the cellular network, like
        // openConnection does for the download.
        val client = OkHttpClient.Builder()
            .socketFactory(network.socketFactory)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url("$base/internal/speed-test/upload")
            .post(body)
            .header("X-Device-Id", config.deviceId)
            .header("X-Device-Key", config.apiKey)
            .build()
        val start = System.nanoTime()
        return try {
            // use is inline, so this return null exits measureUpload directly.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "Upload HTTP ${resp.code}")
                    return null
                }
            }
            val seconds = (System.nanoTime() - start) / 1e9
            if (seconds <= 0) return null
            // For example, 262,144 bytes × 8 = 2,097,152 bits; in 0.5 s this gives 4.19 Mbps,
            // stored as 4.1.
            val mbps = payloadSize * 8.0 / seconds / 1e6
            ((mbps * 10).toInt()) / 10.0
        } catch (e: Exception) {
            Log.w(TAG, "Upload failed", e)
            null
        }
    }

    private fun linkBandwidthMbps(): Pair<Double?, Double?>? {
        val cm = connectivity ?: return null
        val caps = cm.getNetworkCapabilities(cellularNetwork()) ?: return null
        // Values of zero or less become null; 12,345 kbps becomes 12.345 and then 12.3 Mbps.
        val down = caps.linkDownstreamBandwidthKbps.takeIf { it > 0 }?.let { roundMbps(it / 1000.0) }
        val up = caps.linkUpstreamBandwidthKbps.takeIf { it > 0 }?.let { roundMbps(it / 1000.0) }
        // Null only when both directions are unknown; otherwise one side may be null.
        if (down == null && up == null) return null
        return Pair(down, up)
    }

    /**
     * Truncates toward zero rather than rounding, so 9.99 becomes 9.9.
     */
    private fun roundMbps(v: Double): Double = (v * 10).toInt() / 10.0

    private fun cellularNetwork(): Network? = networkForTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    private fun wifiNetwork(): Network? = networkForTransport(NetworkCapabilities.TRANSPORT_WIFI)

    /**
     * Returns the first matching network in the order allNetworks lists them.
     */
    private fun networkForTransport(transport: Int): Network? {
        val cm = connectivity ?: return null
        return cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(transport) == true
        }
    }

    /**
     * Scans every network with the transport and returns the first non-loopback IPv4 address
     * found.
     */
    private fun ipv4OnTransport(transport: Int): String? {
        val cm = connectivity ?: return null
        return cm.allNetworks.firstNotNullOfOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstNotNullOfOrNull null
            if (!caps.hasTransport(transport)) return@firstNotNullOfOrNull null
            cm.getLinkProperties(network)?.linkAddresses
                ?.map { it.address }
                ?.filterIsInstance<Inet4Address>()
                ?.firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
        }
    }

    /**
     * Counts bytes and discards them, stopping when read returns -1 or 0.
     */
    private fun drain(input: InputStream): Long {
        val buf = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            total += n
        }
        return total
    }

    data class SpeedTestResult(val success: Boolean, val error: String? = null)

    companion object {
        private const val TAG = "ConnectivityProbe"
        private val PUBLIC_IP_ENDPOINTS = listOf(
            "https://api.ipify.org",
            "https://api64.ipify.org",
        )
    }
}
