/*
 * Gives the page a JavaScript object whose methods pass each call on to a function given to the
 * constructor: ping goes to onPing, getDeviceInfo gets a snapshot from deviceInfo and encodes it
 * as JSON, and reportError trims the message before handing it to onError. Nothing is stored
 * between calls, so each getDeviceInfo shows what the supplier returns at that moment.
 */
package com.veldeza.cast.display

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript interface exposed to the page:
 *
 *  - `ping()` — page-level heartbeat.
 *  - `getDeviceInfo()` — JSON snapshot including app version, site, model,
 *    android version.
 *  - `reportError(message)` — forwards a page error, truncated to
 *    [MAX_ERROR_LENGTH] characters.
 */
class ShellBridge(
    private val onPing: () -> Unit,
    private val deviceInfo: () -> DeviceInfo,
    private val onError: (String) -> Unit,
) {
    data class DeviceInfo(
        val appVersion: String,
        val appVersionCode: Int,
        val site: String,
        val model: String,
        val androidVersion: String,
        val sdk: Int,
        val isHomeApp: Boolean,
    ) {
        /**
         * Adds a fixed "shell" field set to "android" next to the seven properties.
         */
        @Throws(JSONException::class)
        fun toJson(): String = JSONObject()
            .put("shell", "android")
            .put("appVersion", appVersion)
            .put("appVersionCode", appVersionCode)
            .put("site", site)
            .put("model", model)
            .put("androidVersion", androidVersion)
            .put("sdk", sdk)
            .put("isHomeApp", isHomeApp)
            .toString()
    }

    @JavascriptInterface
    fun ping() = onPing()

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getDeviceInfo(): String = deviceInfo().toJson()

    @JavascriptInterface
    fun reportError(message: String?) {
        // A null message becomes an empty string, and longer text keeps only its first 2000
        // characters: a 5000-character message reaches onError as 2000.
        onError((message ?: "").take(MAX_ERROR_LENGTH))
    }

    companion object {
        const val JS_NAME = "VeldezaCastShell"
        private const val MAX_ERROR_LENGTH = 2000
    }
}
