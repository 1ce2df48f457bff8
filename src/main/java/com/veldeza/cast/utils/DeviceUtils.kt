/*
 * Classifies the running device from the leanback system feature and the screen size class; TV is
 * checked first, so a large leanback screen reports as a TV.
 */
package com.veldeza.cast.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Device detection utilities for Veldeza Cast.
 */
object DeviceUtils {

  fun isTV(context: Context): Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  }

  fun isTablet(context: Context): Boolean {
    // The masked size constants grow with screen size, so both large and extra-large layouts count
    // as tablets.
    return (context.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
  }

  fun isPhone(context: Context): Boolean = !isTV(context) && !isTablet(context)

  fun getDeviceType(context: Context): String = when {
    isTV(context) -> "Android TV"
    isTablet(context) -> "Tablet"
    else -> "Phone"
  }
}
