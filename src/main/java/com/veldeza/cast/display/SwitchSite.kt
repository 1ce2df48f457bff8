/*
 * Stores the new site in settings, then calls retryNow, and always returns true.
 */
package com.veldeza.cast.display

import com.veldeza.cast.config.Site

internal suspend fun CastDisplayActivity.switchSite(site: Site): Boolean {
    settings.site = site
    retryNow()
    return true
}
