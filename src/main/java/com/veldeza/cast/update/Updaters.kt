package com.veldeza.cast.update

import android.content.Context
import com.veldeza.cast.config.ShellSettings

/**
 * Callers see only Updater, and the implementation is always SelfUpdater.
 */
object Updaters {
  /** The update mechanism used by this app. */
  fun create(context: Context, settings: ShellSettings): Updater = SelfUpdater.get(context, settings)
}
