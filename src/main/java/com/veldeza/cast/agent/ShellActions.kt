package com.veldeza.cast.agent

import com.veldeza.cast.config.Site

/**
 * The local, activity-scoped actions command dispatch needs. Each method reports apply success
 * (drives the command result).
 */
interface ShellActions {
  /** Switch to [site]. */
  suspend fun switchSite(site: Site): Boolean

  /** Reload the current page. */
  suspend fun reload(): Boolean

  /** Toggle the display. */
  suspend fun setScreenOn(on: Boolean): Boolean

  /** Capture a screenshot as JPEG; null if capture failed. */
  suspend fun screenshotJpeg(): ByteArray?

  /** Show the identify overlay for [seconds]. */
  suspend fun identify(seconds: Int): Boolean

  /** Show the "locate" banner for [seconds]. */
  suspend fun locate(seconds: Int): Boolean

  /** Open the admin menu. */
  suspend fun openAdminMenu(): Boolean

  /** Open a system settings screen by fully-qualified android.settings.* action. */
  suspend fun openSystemSettings(action: String): Boolean

  /** Clear the WebView's loaded-page data — cache / cookies / form data / WebStorage. */
  suspend fun clearWebData(cache: Boolean, cookies: Boolean, forms: Boolean, storage: Boolean): Boolean

  /** Run the configured remote function; false if the call failed. */
  suspend fun runRemoteFunction(): Boolean
}
