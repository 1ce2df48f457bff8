package com.veldeza.cast.recovery

/**
 * Exponential backoff for retries with a ceiling.
 */
class RetryPolicy(
    private val initialDelayMs: Long = 5_000,
    private val maxDelayMs: Long = 5 * 60_000,
) {
    var attempts = 0
        private set

    /** The delay to wait before the next retry. Advances the backoff. */
    fun nextDelayMs(): Long {
        val shift = attempts.coerceAtMost(MAX_SHIFT)
        // With the defaults the delays run 5s, 10s, 20s, 40s, 80s, 160s. After that, 5000 shl 6 =
        // 320s is capped to 300s.
        val delay = (initialDelayMs shl shift).coerceAtMost(maxDelayMs)
        // This counts every retry, even after the delay has reached the cap.
        attempts++
        return delay
    }

    /** A success resets the backoff so the next failure starts small. */
    fun reset() {
        attempts = 0
    }

    // Cap the shift before it overflows; ~initialDelay * 2^20 is plenty past the max.
    private companion object {
        const val MAX_SHIFT = 20
    }
}
