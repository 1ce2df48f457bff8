/*
 * Keeps a process-wide store of the last known version string and a refresh interval in minutes,
 * backed by SharedPreferences. The single instance is built lazily from the application context.
 * Its backing prefs are picked once at construction, encrypted if that succeeds and plain
 * otherwise, under the same file name. Writes use apply(), so they are saved asynchronously.
 */
package com.veldeza.cast.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class DeviceConfigStore private constructor(context: Context) {

    companion object {
        private const val PREFS_NAME = "veldeza_cast_config"

        private const val KEY_LAST_VERSION = "last_known_version"
        private const val KEY_REFRESH_INTERVAL = "refresh_interval_minutes"

        private const val DEFAULT_REFRESH_INTERVAL_MINUTES = 60L

        @Volatile
        private var instance: DeviceConfigStore? = null

        fun getInstance(context: Context): DeviceConfigStore {
            // Double-checked locking: the volatile read skips the lock once an instance is set,
            // and the second check inside synchronized stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: DeviceConfigStore(context.applicationContext).also { instance = it }
            }
        }
    }

    // Falls back to plain prefs when encrypted storage can't be created.
    private val prefs: SharedPreferences = runCatching {
        createEncryptedPrefs(context)
    }.getOrElse {
        createPlainPrefs(context)
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun getLastKnownVersion(): String? = prefs.getString(KEY_LAST_VERSION, null)

    fun saveLastKnownVersion(version: String) {
        prefs.edit().putString(KEY_LAST_VERSION, version).apply()
    }

    fun getRefreshIntervalMinutes(): Long {
        // Returns 60 when no interval has been saved, or after clear().
        return prefs.getLong(KEY_REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL_MINUTES)
    }

    fun saveRefreshIntervalMinutes(minutes: Long) {
        prefs.edit().putLong(KEY_REFRESH_INTERVAL, minutes).apply()
    }

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        // The AES256_GCM master key lives in the Android Keystore; SIV encrypts key names
        // deterministically, so lookups by name still work.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun createPlainPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
