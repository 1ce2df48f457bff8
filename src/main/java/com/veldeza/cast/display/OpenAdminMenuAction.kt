package com.veldeza.cast.display

/**
 * Opens the local admin menu.
 */
class OpenAdminMenuAction(
    private val activity: CastDisplayActivity,
) {
    /** Open the local settings menu and report success. */
    suspend operator fun invoke(): Boolean {
        // This always returns true, because openSettingsMenu gives no outcome.
        activity.openSettingsMenu()
        return true
    }
}
