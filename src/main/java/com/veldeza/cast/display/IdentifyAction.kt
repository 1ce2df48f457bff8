package com.veldeza.cast.display

import android.os.Build
import android.view.View

/**
 * Shows a transient on-screen identity overlay that includes both hardware details and a short identifier.
 */
class IdentifyAction(
    private val activity: CastDisplayActivity,
    private val durationSeconds: Int,
) {
    /** Display the identify overlay for the configured number of seconds. */
    suspend operator fun invoke(): Boolean {
        activity.binding.identifyOverlay.text =
            "Veldeza Cast\n${Build.MANUFACTURER} ${Build.MODEL}\n${activity.settings.identifier.take(8)}"
        activity.binding.identifyOverlay.visibility = View.VISIBLE
        activity.handler.postDelayed(
            { activity.binding.identifyOverlay.visibility = View.GONE },
            durationSeconds * 1000L
        )
        return true
    }
}
