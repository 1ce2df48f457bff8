package com.veldeza.cast.display

/**
 * Retry step of `runRemoteFunction`: reloads/retries the session.
 */
class RunRemoteFunctionRetryAction(
    private val activity: CastDisplayActivity,
) {
    /** Trigger the shared `retryNow` reload pipeline. */
    suspend operator fun invoke() {
        // This returns Unit, unlike ReloadAction, so no success flag reaches the caller.
        activity.retryNow()
    }
}
