package com.veldeza.cast.display

import android.media.ToneGenerator

class LocateBeep(
    private val activity: CastDisplayActivity,
    private val tone: ToneGenerator,
    var left: Int,
) : Runnable {
    /**
     * Plays one beep and re-schedules itself until the configured number of seconds is exhausted.
     */
    override fun run() {
        // Post-decrement tests the old value, so left = 3 beeps three times. It releases the tone
        // on the fourth run.
        if (left-- <= 0) {
            tone.release()
            return
        }
        // A 500 ms tone every 1000 ms gives half-second gaps.
        tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 500)
        activity.handler.postDelayed(this, 1000L)
    }
}
