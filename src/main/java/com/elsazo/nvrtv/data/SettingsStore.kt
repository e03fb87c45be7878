/*
 * Keeps the app's settings in one private SharedPreferences file, each exposed as a read/write
 * property. Getters read the stored value on every access, falling back to a default when none is
 * saved. Setters write asynchronously with apply, so nothing is cached in the object.
 */
package com.elsazo.nvrtv.data

import android.content.Context
import android.content.SharedPreferences
import com.elsazo.nvrtv.data.ServerAddress.ServerConfig

class SettingsStore(context: Context) {
    /**
     * The application context is used so the store does not hold on to the caller's context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The host is normalized on write but not on read, so reading back may differ from the value
     * set; unset ports fall back to ServerAddress defaults.
     */
    var server: ServerConfig
        get() = ServerConfig(
            host = prefs.getString(KEY_HOST, "") ?: "",
            gatewayPort = prefs.getInt(KEY_GATEWAY_PORT, ServerAddress.DEFAULT_GATEWAY_PORT),
            mediaPort = prefs.getInt(KEY_MEDIA_PORT, ServerAddress.DEFAULT_MEDIA_PORT)
        )
        set(value) = prefs.edit()
            .putString(KEY_HOST, ServerAddress.normalizeHost(value.host))
            .putInt(KEY_GATEWAY_PORT, value.gatewayPort)
            .putInt(KEY_MEDIA_PORT, value.mediaPort)
            .apply()

    var lastUsername: String
        get() = prefs.getString(KEY_USERNAME, DEFAULT_USERNAME) ?: DEFAULT_USERNAME
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    /**
     * Any string is stored; it is not checked against QUALITY_MAIN or QUALITY_SUB.
     */
    var preferQuality: String
        get() = prefs.getString(KEY_QUALITY, QUALITY_MAIN) ?: QUALITY_MAIN
        set(value) = prefs.edit().putString(KEY_QUALITY, value).apply()

    var gridLivePreview: Boolean
        get() = prefs.getBoolean(KEY_GRID_LIVE, true)
        set(value) = prefs.edit().putBoolean(KEY_GRID_LIVE, value).apply()

    var voiceEnabled: Boolean
        get() = prefs.getBoolean(KEY_VOICE, true)
        set(value) = prefs.edit().putBoolean(KEY_VOICE, value).apply()

    /**
     * Writes are clamped to 1500..8000, so 10000 is stored as 8000 and 500 as 1500.
     */
    var voiceRecordMs: Int
        get() = prefs.getInt(KEY_VOICE_MS, DEFAULT_VOICE_MS)
        set(value) = prefs.edit().putInt(KEY_VOICE_MS, value.coerceIn(1500, 8000)).apply()

    companion object {
        const val DEFAULT_USERNAME = "admin"
        const val QUALITY_MAIN = "main"
        const val QUALITY_SUB = "sub"
        private const val PREFS = "nvr_tv_settings"
        // These key strings name saved data, so renaming one drops its stored value.
        private const val KEY_HOST = "server_host"
        private const val KEY_GATEWAY_PORT = "gateway_port"
        private const val KEY_MEDIA_PORT = "media_port"
        private const val KEY_USERNAME = "last_username"
        private const val KEY_QUALITY = "prefer_quality"
        private const val KEY_GRID_LIVE = "grid_live_preview"
        private const val KEY_VOICE = "voice_enabled"
        private const val KEY_VOICE_MS = "voice_record_ms"
        const val DEFAULT_VOICE_MS = 4000
    }
}
