package com.veldeza.cast.recovery

/**
 * Decides whether crashing now should relaunch the app (self-recovery) or stop.
 *
 * A deterministic crash must not relaunch-and-crash forever. Crashes within
 * [windowMs] of the current one are counted together with it; once more than
 * [maxCrashes] have piled up we stop relaunching. The window expiring resets
 * the budget so a one-off crash much later still self-heals.
 */
class CrashLoopGuard(
    private val maxCrashes: Int = 3,
    private val windowMs: Long = 10L * 60 * 1000,
) {
    data class Decision(val relaunch: Boolean, val crashes: List<Long>)

    /**
     * Record a crash that happened at [now] given the previously recorded
     * crash timestamps, and decide whether to relaunch.
     */
    fun onCrash(previous: List<Long>, now: Long): Decision {
        /**
         * Only timestamps from the last windowMs are kept. A timestamp later than now gives a
         * negative difference and is dropped.
         */
        val recent = previous.filter { now - it in 0 until windowMs } + now
        /**
         * With the defaults, the fourth crash within ten minutes gives size 4 > 3, so there is no
         * relaunch.
         */
        val relaunch = recent.size <= maxCrashes
        return Decision(relaunch, recent)
    }
}
