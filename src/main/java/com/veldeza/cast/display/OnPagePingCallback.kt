package com.veldeza.cast.display

/** `() -> Unit` form of [CastDisplayActivity.onPagePing]. */
private class OnPagePingCallback(private val activity: CastDisplayActivity): () -> Unit {
    /**
     * Forwards every call to the activity, which this object keeps referenced.
     */
    override fun invoke() = activity.onPagePing()
}
