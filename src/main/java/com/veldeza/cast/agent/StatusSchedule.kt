package com.veldeza.cast.agent

import org.json.JSONObject

/**
 * Decides what the next check-in should carry: the full status, or a heartbeat (`null`). A full
 * status goes out every [fullEveryMs], on change (volatile fields aside), and right away after a
 * [requestFull]. Clock-injected, so the loop around it stays thin. Volatile fields
 * (`uptimeSeconds`, `lastPagePingSecondsAgo`) are excluded from the change fingerprint — they tick
 * every check-in, so including them would make every check-in a "change".
 */
class StatusSchedule(private val fullEveryMs: Long = 5 * 60 * 1000L) {
  private var forced = false
  private var lastFullAt: Long? = null
  private var lastFingerprint: String? = null

  /** Force the next [select] to send a full status. */
  fun requestFull() {
    forced = true
  }

  /**
   * What to send right now: [status] (a full) when forced, overdue, or changed; `null` (a
   * heartbeat) otherwise.
   */
  fun select(status: JSONObject, now: Long): JSONObject? {
    val fingerprint = fingerprint(status)
    // First full ever, an explicit request, an overdue period, or a real change all send full.
    val due =
      forced || lastFullAt == null || now - lastFullAt!! >= fullEveryMs || fingerprint != lastFingerprint
    // Selecting records nothing. Until markSent runs after a successful send, a forced or changed
    // status keeps being selected again.
    return if (due) status else null
  }

  /** Record that [status] went out as a full, so the period and change-detection re-anchor to it. */
  fun markSent(status: JSONObject, now: Long) {
    lastFullAt = now
    lastFingerprint = fingerprint(status)
    forced = false
  }

  private fun fingerprint(status: JSONObject): String {
    // Remove keys from a parsed copy so the caller's status keeps its volatile fields.
    val copy = JSONObject(status.toString())
    VOLATILE.forEach(copy::remove)
    return copy.toString()
  }

  private companion object {
    val VOLATILE = listOf("uptimeSeconds", "lastPagePingSecondsAgo")
  }
}
