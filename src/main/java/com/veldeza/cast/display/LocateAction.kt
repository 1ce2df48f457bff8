package com.veldeza.cast.display

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Plays a simple beep-based locator signal on the device for a fixed number of seconds.
 */
class LocateAction(
    private val activity: CastDisplayActivity,
    private val seconds: Int,
) {
    /** Start a repeated tone that ends automatically after the requested number of seconds. */
    suspend operator fun invoke(): Boolean {
        // The loudest tone ToneGenerator plays.
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        // LocateBeep releases the tone itself; seconds ≤ 0 releases it silently.
        activity.handler.post(LocateBeep(activity, tone, seconds))
        return true
    }
}
