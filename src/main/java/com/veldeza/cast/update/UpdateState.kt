package com.veldeza.cast.update

import org.json.JSONObject

/**
 * Per-device bookkeeping for the "do not hammer a release that will not
 * install" rule. This is why the version and its failure count travel together:
 * a newer offer must reset the counter instead of inheriting the old one.
 */
data class UpdateState(
  val versionCode: Long = 0L,
  val failures: Int = 0,
  val lastAttemptAt: Long = 0L,
  val lastError: String? = null,
) {
  /**
   * A null lastError is written as JSON null, so fromJson reads it back as null rather than a
   * string.
   */
  fun toJson(): String =
    JSONObject()
      .put("versionCode", versionCode)
      .put("failures", failures)
      .put("lastAttemptAt", lastAttemptAt)
      .put("lastError", lastError ?: JSONObject.NULL)
      .toString()

  /**
   * Failures of the same version count up, and another version restarts at 1. Example: 2 failures
   * on versionCode 7, then 8 fails, gives 1 failure on 8.
   */
  fun failed(offer: UpdateOffer, now: Long, message: String) = UpdateState(
    versionCode = offer.versionCode,
    failures = if (offer.versionCode == versionCode) failures + 1 else 1,
    lastAttemptAt = now,
    lastError = "${offer.versionName}: $message",
  )

  companion object {
    // Null or unparseable input gives a fresh state, and missing keys read as 0.
    fun fromJson(raw: String?): UpdateState {
      if (raw == null) return UpdateState()
      return try {
        val json = JSONObject(raw)
        UpdateState(
          versionCode = json.optLong("versionCode"),
          failures = json.optInt("failures"),
          lastAttemptAt = json.optLong("lastAttemptAt"),
          lastError = if (json.isNull("lastError")) null else json.optString("lastError"),
        )
      } catch (_: Exception) {
        UpdateState()
      }
    }
  }
}
