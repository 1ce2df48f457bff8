package com.veldeza.cast.display

internal suspend fun CastDisplayActivity.setScreenOn(on: Boolean): Boolean {
    // A black overlay covers the content while the screen is meant to be off.
    binding.screenOffOverlay.visibility = if (on) android.view.View.GONE else android.view.View.VISIBLE
    // Always reports success, since only the overlay changes, not the display.
    return true
}
