package com.veldeza.cast.update

/**
 * Decides whether a freshly offered update should be installed right now.
 *
 * Installs only happen in a quiet window each day; each device starts at an
 * offset inside that window derived from its rollout bucket, so a new build is
 * spread over the window instead of reaching every screen at once.
 */
class UpdatePolicy(
  private val windowStartMinute: Int = 60, // 01:00 local
  private val windowMinutes: Int = 120, // through 03:00
) {
  /** Decide whether to install.
   *
   * @param offer the update that was advertised.
   * @param currentVersionCode the versionCode this app is running.
   * @param state the persisted retry bookkeeping.
   * @param now current epoch milliseconds.
   * @param minuteOfDay local minute of the day, computed by the caller.
   * @param bucket this device's stable rollout bucket (0..99), see [bucket].
   */
  fun decide(
    offer: UpdateOffer,
    currentVersionCode: Long,
    state: UpdateState,
    now: Long,
    minuteOfDay: Int,
    bucket: Int,
  ): Decision {
    // Only versionCode is compared; versionName appears only in the message.
    if (offer.versionCode <= currentVersionCode) {
      return Decision.Wait("already on ${offer.versionName} or newer")
    }
    // This gap applies to forced offers too. The default lastAttemptAt of 0 lets the very first
    // attempt through.
    if (now - state.lastAttemptAt < MIN_GAP_MS) {
      return Decision.Wait("tried less than a minute ago")
    }

    // Never spin on a version it cannot install.
    if (state.versionCode == offer.versionCode && state.failures > 0 && !offer.force) {
      // Only failures of this same version count. A forced offer skips both the give-up and the
      // backoff.
      if (state.failures >= MAX_FAILURES) {
        return Decision.Wait("gave up on ${offer.versionName} after $MAX_FAILURES failures")
      }
      // The wait doubles from 30 minutes: 1 failure waits 30 min, 2 wait 60, 4 wait 240. Capping
      // the shift keeps the Long from overflowing, and the 24 h cap bounds the wait.
      val backoffMs = (FIRST_BACKOFF_MS shl (state.failures - 1).coerceAtMost(10)).coerceAtMost(MAX_BACKOFF_MS)
      if (now - state.lastAttemptAt < backoffMs) {
        return Decision.Wait("retrying ${offer.versionName} later")
      }
    }

    // A forced release skips the quiet window and installs right away.
    if (!offer.force && !inWindow(minuteOfDay, bucket)) return Decision.Wait("waiting for the quiet window")
    return Decision.Install
  }

  /**
   * Is [minuteOfDay] inside this device's part of the quiet window? The start is
   * shifted by [bucket] across the window, minus the retry tail at its end.
   */
  fun inWindow(minuteOfDay: Int, bucket: Int): Boolean {
    // Integer maths over the 90 non-tail minutes: bucket 0 starts at 60, bucket 50 at 105, bucket
    // 99 at 149. Every bucket keeps at least 31 minutes before the end at 180.
    val start = windowStartMinute + bucket.coerceIn(0, 99) * (windowMinutes - RETRY_TAIL_MINUTES) / 100
    return start <= minuteOfDay && minuteOfDay < windowStartMinute + windowMinutes
  }

  companion object {
    // The last minutes of the window are kept free of first attempts so a
    // failed install still has time for a retry.
    private const val RETRY_TAIL_MINUTES = 30

    const val MIN_GAP_MS = 60_000L
    const val FIRST_BACKOFF_MS = 30 * 60_000L
    const val MAX_BACKOFF_MS = 24 * 60 * 60_000L
    const val MAX_FAILURES = 5

    /** 0..99, stable for a given identifier. */
    fun bucket(identifier: String): Int =
      ((identifier.replace("-", "").take(8).toLongOrNull(16) ?: 0L) % 100).toInt()
  }
}
