/*
 * Names the debug broadcast actions, the extra key for a URL and the permission that senders must
 * hold. ALL gathers the six actions into one list.
 */
package com.veldeza.cast.display

/**
 * Debug broadcast commands. Senders must hold [SENDER_PERMISSION].
 */
object DebugCommands {
    const val CRASH_RENDERER = "com.veldeza.cast.debug.CRASH_RENDERER"
    const val CRASH_APP = "com.veldeza.cast.debug.CRASH_APP"
    const val FREEZE_PAGE = "com.veldeza.cast.debug.FREEZE_PAGE"
    const val FAST_WATCHDOG = "com.veldeza.cast.debug.FAST_WATCHDOG"
    const val LOAD_URL = "com.veldeza.cast.debug.LOAD_URL"
    const val SET_CONTROL_URL = "com.veldeza.cast.debug.SET_CONTROL_URL"

    const val EXTRA_URL = "url"
    const val SENDER_PERMISSION = android.Manifest.permission.DUMP

    /**
     * An action constant that is added above but left out of this list is not part of ALL.
     */
    val ALL = listOf(CRASH_RENDERER, CRASH_APP, FREEZE_PAGE, FAST_WATCHDOG, LOAD_URL, SET_CONTROL_URL)
}
