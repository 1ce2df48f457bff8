package com.veldeza.cast.display

/**
 * Wrapper around the shared reload/retry recovery path used by both reload and function-run retry.
 */
class ReloadAction(
    private val activity: CastDisplayActivity,
) {
    /** Reload the current web session through `retryNow`. */
    suspend operator fun invoke(): Boolean {
        // The true result doesn't say whether the page reload succeeds.
        activity.retryNow()
        return true
    }
}
