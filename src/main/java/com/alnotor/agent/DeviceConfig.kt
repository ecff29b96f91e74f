package com.alnotor.agent

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * Persisted device credentials and endpoints.
 */
data class DeviceConfig(
    val deviceId: String,
    val apiKey: String,
    val serverUrl: String,
    val wsUrl: String,
    val speedTestUrl: String?,
) {
    companion object {
        private const val PREFS = "alnotor_config"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_API_KEY_LEGACY = "api_key" // old plaintext storage
        private const val KEY_SERVER = "server_url"
        private const val KEY_WS = "ws_url"
        private const val KEY_PAIRED = "paired"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_ALLOW_INSECURE = "allow_insecure"

        fun defaultServerUrl(): String = "https://relay.example/v1".trimEnd('/')
        fun deviceName(context: Context): String {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val v = p.getString(KEY_DEVICE_NAME, "") ?: ""
            return if (v.isBlank()) (Build.MODEL ?: "") else v
        }

        fun isPaired(context: Context): Boolean {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return if (p.getBoolean(KEY_PAIRED, false)) {
                val key = loadApiKey(context)
                val dev = p.getString(KEY_DEVICE_ID, "") ?: ""
                key.isNotBlank() && dev.isNotBlank()
            } else {
                val sysKey = sysProp("persist.alnotor.api_key", "")
                sysKey.isNotBlank()
            }
        }

        // Non-TLS endpoints are permitted only when the stored flag is set.
        fun allowInsecure(context: Context): Boolean {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return p.getBoolean(KEY_ALLOW_INSECURE, false)
        }

        fun setAllowInsecure(context: Context, allow: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ALLOW_INSECURE, allow)
                .apply()
        }

        fun saveServerOverride(context: Context, serverUrl: String, allowInsecure: Boolean) {
            setAllowInsecure(context, allowInsecure)
            val normalized = normalizeServer(serverUrl, allowInsecure)
            val derivedWs = deriveWs(normalized, allowInsecure)

            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SERVER, normalized.trimEnd('/'))
                .putString(KEY_WS, derivedWs)
                .apply()
            trySetProp("persist.alnotor.server", normalized.trimEnd('/'))
            trySetProp("persist.alnotor.ws", derivedWs)
        }

        fun load(context: Context): DeviceConfig {
            // Migrate legacy plaintext credential(s) out of SharedPreferences.
            migrateLegacyApiKey(context)

            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: run {
                val id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
                id
            }

            // Back-compat: allow provisioning over adb via system property.
            val sysApiKey = sysProp("persist.alnotor.api_key", "")
            val storedApiKey = loadApiKey(context)
            val apiKey = if (storedApiKey.isNotBlank()) storedApiKey else sysApiKey
            val insecure = allowInsecure(context)

            val serverSys = sysProp("persist.alnotor.server", "")
            val serverPref = prefs.getString(KEY_SERVER, "") ?: ""
            val serverRaw = when {
                serverSys.isNotBlank() -> serverSys
                serverPref.isNotBlank() -> serverPref
                else -> defaultServerUrl()
            }
            val serverNormalized = normalizeServer(serverRaw, insecure)

            val wsSys = sysProp("persist.alnotor.ws", "")
            val wsPref = prefs.getString(KEY_WS, "") ?: ""
            val wsRaw = when {
                wsSys.isNotBlank() -> wsSys
                wsPref.isNotBlank() -> wsPref
                else -> deriveWs(serverNormalized, insecure)
            }
            val wsNormalized = normalizeWs(wsRaw, insecure)

            val speedSys = sysProp("persist.alnotor.speedtest_url", "").trim()
            val speedUrl = if (speedSys.isBlank()) null else speedSys

            return DeviceConfig(
                deviceId = deviceId,
                apiKey = apiKey,
                serverUrl = serverNormalized.trimEnd('/'),
                wsUrl = wsNormalized,
                speedTestUrl = speedUrl?.trimEnd('/'),
            )
        }

        fun saveApiKey(context: Context, apiKey: String) {
            SecureStore.saveSecret(context, apiKey)
            clearLegacyPlainApiKey(context)
            clearLegacyApiKeyProp()
        }

        fun savePairing(
            context: Context,
            deviceId: String,
            apiKey: String,
            serverUrl: String?,
            wsUrl: String?,
            deviceName: String? = null,
        ) {
            val insecure = allowInsecure(context)
            val normalizedServer = serverUrl?.let { normalizeServer(it, insecure) }
            val normalizedWs =
                wsUrl?.let { normalizeWs(it, insecure) } ?: normalizedServer?.let { deriveWs(it, insecure) }

            SecureStore.saveSecret(context, apiKey)
            val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            e.putString(KEY_DEVICE_ID, deviceId)
            // Only clear legacy plaintext storage. Do NOT overwrite SecureStore with "" here.
            e.remove(KEY_API_KEY_LEGACY)
            e.putBoolean(KEY_PAIRED, true)
            val safeName = deviceName?.trim().orEmpty()
            if (safeName.isNotBlank()) e.putString(KEY_DEVICE_NAME, safeName)
            if (!normalizedServer.isNullOrBlank()) e.putString(KEY_SERVER, normalizedServer.trimEnd('/'))
            if (!normalizedWs.isNullOrBlank()) e.putString(KEY_WS, normalizedWs)
            e.apply()

            // Clear the legacy API key system property, if present.
            clearLegacyApiKeyProp()
            try {
                if (!normalizedServer.isNullOrBlank()) trySetProp("persist.alnotor.server", normalizedServer.trimEnd('/'))
                if (!normalizedWs.isNullOrBlank()) trySetProp("persist.alnotor.ws", normalizedWs)
            } catch (_: Exception) {
            }
        }

        fun clearPairing(context: Context) {
            SecureStore.clear(context)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PAIRED, false)
                .remove(KEY_API_KEY_LEGACY)
                .remove(KEY_DEVICE_NAME)
                .remove(KEY_DEVICE_ID)
                .apply()
            clearLegacyApiKeyProp()
            trySetProp("persist.alnotor.api_key", "")
        }

        // Normalize a server URL to a TLS endpoint.
        fun enforceTLS(url: String): String {
            return normalizeServer(url, false)
        }

        // Enforce secure WebSocket (WSS) for device long-connect.
        fun enforceWSS(url: String): String {
            return normalizeWs(url, false)
        }

        fun normalizeServer(url: String, allowInsecure: Boolean): String {
            var raw = url.trim().trimEnd('/')
            if (raw.startsWith("https://", ignoreCase = true)) return raw
            if (raw.startsWith("http://", ignoreCase = true)) {
                if (allowInsecure) return raw
                return "https://" + raw.removePrefix("http://").removePrefix("HTTP://")
            }
            if (raw.startsWith("wss://", ignoreCase = true)) {
                raw = raw.replace("wss://", "https://", ignoreCase = true)
                return raw.replace("WSS://", "https://", ignoreCase = false)
            }
            if (raw.startsWith("ws://", ignoreCase = true)) {
                return if (allowInsecure) {
                    "http://" + raw.removePrefix("ws://").removePrefix("WS://")
                } else {
                    "https://" + raw.removePrefix("ws://").removePrefix("WS://")
                }
            }
            if (!raw.contains("://")) {
                return "https://$raw"
            }
            return raw
        }

        fun normalizeWs(url: String, allowInsecure: Boolean): String {
            var raw = url.trim()
            if (raw.startsWith("wss://", ignoreCase = true)) return raw
            if (raw.startsWith("ws://", ignoreCase = true)) {
                if (allowInsecure) return raw
                return "wss://" + raw.removePrefix("ws://").removePrefix("WS://")
            }
            if (raw.startsWith("https://", ignoreCase = true)) {
                raw = raw.replace("https://", "wss://", ignoreCase = true)
                if (!raw.contains("/devices/connect")) {
                    raw = raw.trimEnd('/') + "/devices/connect"
                }
                return raw
            }
            if (raw.startsWith("http://", ignoreCase = true)) {
                if (allowInsecure) {
                    raw = raw.replace("http://", "ws://", ignoreCase = true)
                    if (!raw.contains("/devices/connect")) {
                        raw = raw.trimEnd('/') + "/devices/connect"
                    }
                    return raw
                }
                return normalizeWs(normalizeServer(raw, false), false)
            }
            val scheme = if (allowInsecure) "ws" else "wss"
            raw = "$scheme://${raw.trimStart('/').trimEnd('/')}"
            if (!raw.contains("/devices/connect")) {
                raw = "$raw/devices/connect"
            }
            return raw
        }

        private fun deriveWs(server: String, allowInsecure: Boolean): String {
            val trimmed = server.trimEnd('/')
            val isHttp = trimmed.startsWith("http://", ignoreCase = true)
            val isHttps = trimmed.startsWith("https://", ignoreCase = true)
            return when {
                isHttps -> trimmed.replace("https://", "wss://", ignoreCase = true) + "/devices/connect"
                isHttp && allowInsecure -> trimmed.replace("http://", "ws://", ignoreCase = true) + "/devices/connect"
                else -> normalizeWs(trimmed, allowInsecure)
            }
        }

        private fun loadApiKey(context: Context): String {
            val decrypted = SecureStore.loadSecret(context)
            if (decrypted.isNotBlank()) return decrypted

            // One-time migration from old plaintext SharedPreferences.
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val legacy = prefs.getString(KEY_API_KEY_LEGACY, "") ?: ""
            if (legacy.isNotBlank()) {
                SecureStore.saveSecret(context, legacy)
                clearLegacyPlainApiKey(context)
                return legacy
            }
            return ""
        }

        private fun migrateLegacyApiKey(context: Context) {
            // Ensure legacy SharedPreferences value is handled via loadApiKey().
            loadApiKey(context)

            // If an API key was provisioned via system property and SecureStore is empty, move it into SecureStore.
            val sysApi = sysProp("persist.alnotor.api_key", "")
            if (sysApi.isNotBlank()) {
                val existing = SecureStore.loadSecret(context)
                if (existing.isBlank()) {
                    SecureStore.saveSecret(context, sysApi)
                    // The property is cleared below, so the paired state that it gave moves with the key.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAIRED, true).apply()
                    clearLegacyApiKeyProp()
                }
            }
        }

        private fun clearLegacyPlainApiKey(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_API_KEY_LEGACY)
                .apply()
        }

        private fun clearLegacyApiKeyProp() {
            trySetProp("persist.alnotor.api_key", "")
        }

        private fun sysProp(key: String, def: String): String {
            return try {
                val c = Class.forName("android.os.SystemProperties")
                val m = c.getMethod("get", String::class.java, String::class.java)
                (m.invoke(null, key, def) as? String) ?: def
            } catch (_: Exception) {
                def
            }
        }

        private fun trySetProp(key: String, value: String) {
            try {
                val c = Class.forName("android.os.SystemProperties")
                val getM = c.getMethod("get", String::class.java, String::class.java)
                val setM = c.getMethod("set", String::class.java, String::class.java)
                val current = (getM.invoke(null, key, "") as? String) ?: ""
                if (current != value) {
                    setM.invoke(null, key, value)
                }
            } catch (_: Exception) {
                // Ignored when the property cannot be read or set.
            }
        }
    }
}
