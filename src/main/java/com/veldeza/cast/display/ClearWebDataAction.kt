package com.veldeza.cast.display

import android.webkit.CookieManager
import android.webkit.WebStorage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Clears requested on-device state (cache/cookies/form/storage) and then reloads.
 */
class ClearWebDataAction(
    private val activity: CastDisplayActivity,
    private val clearCache: Boolean,
    private val clearCookies: Boolean,
    private val clearFormData: Boolean,
    private val clearWebStorage: Boolean,
) {
    /** Clear browser state and refresh the session page. */
    suspend operator fun invoke(): Boolean {
        // A null WebView skips this step. Passing true also removes the disk cache, not just
        // memory.
        if (clearCache) activity.webView?.clearCache(true)
        if (clearCookies) {
            val cookieManager = CookieManager.getInstance()
            // Removal is awaited, so the flush and the reload below see the cookies gone.
            suspendCoroutine { done -> cookieManager.removeAllCookies { done.resume(Unit) } }
            cookieManager.flush()
        }
        if (clearFormData) @Suppress("DEPRECATION") activity.webView?.clearFormData()
        if (clearWebStorage) WebStorage.getInstance().deleteAllData()
        // Reloading last lets the page start over with the cleared state.
        activity.retryNow()
        return true
    }
}
