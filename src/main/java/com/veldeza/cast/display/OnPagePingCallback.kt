/*
 * Turns onPagePing into a function value, such as the onPing argument that ShellBridge takes.
 */
package com.veldeza.cast.display

/** `() -> Unit` form of [CastDisplayActivity.onPagePing]. */
internal class OnPagePingCallback(private val activity: CastDisplayActivity): () -> Unit {
    override fun invoke() = activity.onPagePing()
}
