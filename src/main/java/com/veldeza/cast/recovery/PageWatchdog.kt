package com.veldeza.cast.recovery

/**
 * Decides when the shell has gone silent with no heartbeat from the page and
 * should self-heal: first by reloading the page, then by restarting the app.
 * Pure and clock-injected so the timing is unit-testable.
 */
class PageWatchdog(
    /** How long to stay silent before reloading the page. */
    private val reloadAfterMs: Long = 2 * 60 * 1000,
    /** How long after the reload to keep waiting before restarting the app. */
    private val restartAfterMs: Long = 2 * 60 * 1000,
) {
    enum class Action { NONE, RELOAD, RESTART_APP }

    var lastPingAt: Long? = null
        private set
    private var reloadedAt: Long? = null

    /** Whether a live page is currently being watched. */
    val isArmed: Boolean get() = lastPingAt != null

    /** A heartbeat arrived: the page is responsive, so re-arm from scratch. */
    fun onPing(now: Long) {
        lastPingAt = now
        reloadedAt = null
    }

    /** Stop watching (e.g. the page went away). */
    fun disarm() {
        lastPingAt = null
        reloadedAt = null
    }

    /** Advance the watchdog; call periodically with the current time. */
    fun check(now: Long): Action {
        // A page that has never pinged, or was disarmed, is not watched, so check never acts.
        val heartbeat = lastPingAt ?: return Action.NONE
        val reloaded = reloadedAt
        return if (reloaded == null) {
            if (now - heartbeat >= reloadAfterMs) {
                // The restart timer counts from this reload, not from the last ping. With the
                // defaults, 2 minutes of silence gives RELOAD, and 2 more gives RESTART_APP.
                reloadedAt = now
                Action.RELOAD
            } else {
                Action.NONE
            }
        } else if (now - reloaded >= restartAfterMs) {
            // Resetting the timestamp makes restarts repeat once per restartAfterMs while the page
            // stays silent, not on every check.
            reloadedAt = now
            Action.RESTART_APP
        } else {
            Action.NONE
        }
    }
}
