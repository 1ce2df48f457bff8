/*
 * Persists device identity and app state in a private preferences file, writing each change with
 * commit() so it is on disk before the setter returns. deviceKey and identifier are created on
 * first read as random UUIDs and stored. Both are guarded by one LOCK that all instances share.
 * replaceIdentifier rotates the identifier and clears registered together. Crash times are kept as
 * one comma-separated string.
 */
package com.veldeza.cast.config

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Device-owned state, kept in application storage and written with commit().
 */
class ShellSettings(private val prefs: SharedPreferences) {
    /**
     * Without the lock, two threads reading at once could each generate and store a different UUID
     * and return different values.
     */
    val deviceKey: String get() = synchronized(LOCK) {
        prefs.getString(KEY_DEVICE_KEY, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(KEY_DEVICE_KEY, it).commit() }
    }

    val identifier: String get() = synchronized(LOCK) {
        prefs.getString(KEY_IDENTIFIER, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(KEY_IDENTIFIER, it).commit() }
    }

    /**
     * Both values go into one edit, so the new identifier is committed with registered reset to
     * false.
     */
    fun replaceIdentifier() {
        prefs.edit()
            .putString(KEY_IDENTIFIER, UUID.randomUUID().toString())
            .putBoolean(KEY_REGISTERED, false)
            .commit()
    }

    var registered: Boolean
        get() = prefs.getBoolean(KEY_REGISTERED, false)
        set(value) { prefs.edit().putBoolean(KEY_REGISTERED, value).commit() }

    var pendingResults: String?
        get() = prefs.getString(KEY_PENDING_RESULTS, null)
        set(value) { prefs.edit().putString(KEY_PENDING_RESULTS, value).commit() }

    var updateState: String?
        get() = prefs.getString(KEY_UPDATE_STATE, null)
        set(value) { prefs.edit().putString(KEY_UPDATE_STATE, value).commit() }

    var debugControlUrl: String?
        get() = prefs.getString(KEY_DEBUG_CONTROL_URL, null)
        set(value) { prefs.edit().putString(KEY_DEBUG_CONTROL_URL, value).commit() }

    /**
     * Stored as the enum name, and a missing or unknown name reads back as PRODUCTION.
     */
    var site: Site
        get() = Site.fromName(prefs.getString(KEY_SITE, null))
        set(value) { prefs.edit().putString(KEY_SITE, value.name).commit() }

    /** This device's admin password for leaving kiosk mode; null keeps the built-in one. */
    var kioskPassword: String?
        get() = prefs.getString(KEY_KIOSK_PASSWORD, null)
        set(value) { prefs.edit().putString(KEY_KIOSK_PASSWORD, value).commit() }

    /**
     * Pieces that do not parse as a Long are dropped, so "100,x,300" gives [100, 300].
     */
    fun recentCrashes(): List<Long> {
        val raw = prefs.getString(KEY_CRASHES, null) ?: return emptyList()
        return raw.split(',').mapNotNull(String::toLongOrNull)
    }

    /**
     * Each call replaces the whole stored list rather than appending to it.
     */
    fun saveCrashes(timestamps: List<Long>) {
        prefs.edit().putString(KEY_CRASHES, timestamps.joinToString(",")).commit()
    }

    companion object {
        private const val PREFS_NAME = "veldeza_cast_shell"
        private const val KEY_DEVICE_KEY = "device_key"
        private const val KEY_IDENTIFIER = "identifier"
        private const val KEY_REGISTERED = "registered"
        private const val KEY_PENDING_RESULTS = "pending_results"
        private const val KEY_UPDATE_STATE = "update_state"
        private const val KEY_CRASHES = "recent_crashes"
        private const val KEY_DEBUG_CONTROL_URL = "debug_control_url"
        private const val KEY_SITE = "site"
        private const val KEY_KIOSK_PASSWORD = "kiosk_password"
        private val LOCK = Any()

        /**
         * Every instance reads the same named file, so stored state and the shared LOCK apply
         * across all instances.
         */
        fun from(context: Context): ShellSettings {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return ShellSettings(prefs)
        }
    }
}
