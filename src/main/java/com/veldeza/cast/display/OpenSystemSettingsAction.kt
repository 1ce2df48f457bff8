package com.veldeza.cast.display

import android.content.Intent

/**
 * Launches a system settings screen for the given intent action through `safeStartActivity`.
 */
class OpenSystemSettingsAction(
    private val activity: CastDisplayActivity,
    private val action: String,
) {
    /** Start the configured settings activity and return whether it could be started. */
    suspend operator fun invoke(): Boolean {
        // The action string is passed unchecked. The result comes straight from safeStartActivity.
        return activity.safeStartActivity(Intent(action))
    }
}
