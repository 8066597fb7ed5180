/*
 * Supplies the server connection and monitoring configuration, pinned to built-in constants. load
 * and save both ignore stored or passed-in values and return or write the fixed base URL,
 * username, password and enabled monitoring. load rewrites the preferences only when what is
 * stored differs from those values. normalizeBaseUrl is the shared cleanup step for base URLs.
 */
package com.melvanix.android

import android.content.Context

object GuardPrefs {
    private const val PREFS_NAME = "sky_patrol_guard_prefs"

    private const val KEY_BASE_URL = "base_url"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"
    private const val KEY_MONITORING_ENABLED = "monitoring_enabled"

    private const val AUTO_AUTH_LOCK = true
    private const val AUTO_SERVER_LOCK = true
    private const val AUTO_MONITORING_LOCK = true

    private const val AUTO_AUTH_USERNAME = "admin"
    private const val AUTO_AUTH_PASSWORD = "PASSWORD_PLACEHOLDER"
    private const val AUTO_SERVER_BASE_URL = "https://console.monitor.example"

    private const val DEFAULT_USERNAME = "admin"
    private const val DEFAULT_PASSWORD = "PASSWORD_PLACEHOLDER"
    private const val DEFAULT_BASE_URL = "https://console.monitor.example"

    fun isAutoAuthLocked(): Boolean = AUTO_AUTH_LOCK
    fun isAutoServerLocked(): Boolean = AUTO_SERVER_LOCK
    fun autoBaseUrl(): String = normalizeBaseUrl(AUTO_SERVER_BASE_URL)

    // The configuration is locked to the built-in values; stored values that differ are overwritten.
    fun load(context: Context): GuardConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored URL is normalized before comparing, so a value that differs only by trailing
        // slashes or a missing scheme does not trigger a rewrite.
        val loadedBaseUrl = normalizeBaseUrl(prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty())
        val normalized = GuardConfig(
            baseUrl = normalizeBaseUrl(DEFAULT_BASE_URL),
            username = DEFAULT_USERNAME,
            password = DEFAULT_PASSWORD,
            monitoringEnabled = true
        )

        // The username is trimmed before comparing but the password is not; absent keys default to
        // the fixed values, so a fresh install causes no write.
        val shouldPersist = (
            loadedBaseUrl != normalized.baseUrl ||
                prefs.getString(KEY_USERNAME, DEFAULT_USERNAME).orEmpty().trim() != normalized.username ||
                prefs.getString(KEY_PASSWORD, DEFAULT_PASSWORD).orEmpty() != normalized.password ||
                prefs.getBoolean(KEY_MONITORING_ENABLED, true) != normalized.monitoringEnabled
            )

        if (shouldPersist) {
            prefs.edit()
                .putString(KEY_BASE_URL, normalized.baseUrl)
                .putString(KEY_USERNAME, normalized.username)
                .putString(KEY_PASSWORD, normalized.password)
                .putBoolean(KEY_MONITORING_ENABLED, normalized.monitoringEnabled)
                .apply()
        }

        return normalized
    }

    /**
     * Only the four fixed values are written, whatever the caller passed in config.
     */
    fun save(context: Context, config: GuardConfig) {
        val fixed = config.copy(
            baseUrl = normalizeBaseUrl(DEFAULT_BASE_URL),
            username = DEFAULT_USERNAME,
            password = DEFAULT_PASSWORD,
            monitoringEnabled = true
        )
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, fixed.baseUrl)
            .putString(KEY_USERNAME, fixed.username)
            .putString(KEY_PASSWORD, fixed.password)
            .putBoolean(KEY_MONITORING_ENABLED, fixed.monitoringEnabled)
            .apply()
    }

    fun normalizeBaseUrl(raw: String): String {
        var value = raw.trim()
        if (value.isEmpty()) value = DEFAULT_BASE_URL

        if (!value.startsWith("http://", ignoreCase = true) &&
            !value.startsWith("https://", ignoreCase = true)
        ) {
            value = "https://$value"
        }

        // This is a loop rather than a single suffix removal, so several trailing slashes are all
        // removed.
        while (value.endsWith("/")) {
            value = value.dropLast(1)
        }
        return value
    }
}
