package com.veldeza.cast.display

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Calls `kbRemoteFunction` in the loaded web page if it is defined.
 */
class RunRemoteFunctionRanAction(
    private val activity: CastDisplayActivity,
) {
    /** Run the page's `kbRemoteFunction` hook; returns the script result, or "false" without a page or result. */
    suspend operator fun invoke(): String {
        return suspendCancellableCoroutine { cont ->
            val webView = activity.webView
            if (webView == null) {
                // With no WebView, no script runs and the result is "false".
                cont.resume("false")
            } else {
                // The typeof check avoids a ReferenceError when the page has no hook.
                val script = "(function(){if(typeof kbRemoteFunction==='function'){kbRemoteFunction();return true}return false})()"
                // The callback yields JSON text such as "true". A null result becomes "false".
                webView.evaluateJavascript(script) { out -> cont.resume(out ?: "false") }
            }
        }
    }
}
