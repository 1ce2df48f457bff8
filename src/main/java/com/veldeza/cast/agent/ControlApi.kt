package com.veldeza.cast.agent

import com.veldeza.cast.update.UpdateOffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The agent's end of the managed-plane device contract. Register once, then check in on the
 * server-driven cadence: push a [org.json.JSONObject] status, get back the queued commands.
 * Every call after register is bearer-authenticated with the device secret. Inject a fake [Http]
 * to test it.
 */
class ControlApi(
  private val baseUrl: () -> String,
  private val identifier: () -> String,
  private val secret: String,
  private val http: Http = UrlConnectionHttp(),
) {
  /** First-ever call on a fresh device: enroll with the status payload. */
  fun register(status: JSONObject) {
    // Copy via a string round-trip so the added identifier and secret never land in the caller's
    // status object.
    val body =
      JSONObject(status.toString()).put("identifier", identifier()).put("secret", secret)
    // Register carries no Authorization header; the secret travels in the body instead.
    val result = http.request("POST", "${baseUrl()}/v1/devices/register", JSON_HEADERS, body.toString().toByteArray())
    if (result.status !in 200..299) throw ControlApiException(result.status, "register failed: ${result.status}")
  }

  /**
   * One check-in. Sends the status object (if any) and the previous batch's results, and returns
   * the [CheckInResponse]. Throws [ControlApiException] on a non-2xx reply.
   */
  fun checkIn(status: JSONObject?, results: List<CommandResult>): CheckInResponse {
    val body = JSONObject()
    status?.let { body.put("status", it) }
    // An empty results list is left out of the body rather than sent as an empty array.
    if (results.isNotEmpty()) body.put("results", JSONArray(results.map { it.toJson() }))
    val result =
      http.request("POST", "${baseUrl()}/v1/devices/${identifier()}/checkin", authHeaders(JSON_HEADERS), body.toString().toByteArray())
    if (result.status !in 200..299) throw ControlApiException(result.status, "check-in failed: ${result.status}")
    // A non-JSON or empty 2xx body throws JSONException here, not ControlApiException.
    val reply = JSONObject(result.body)
    val raw = reply.optJSONArray("commands") ?: JSONArray()
    val commands =
      (0 until raw.length()).map { i ->
        val c = raw.getJSONObject(i)
        // getLong/getInt throw if a field is missing, so one malformed command fails the whole
        // check-in.
        Command(c.getLong("id"), c.getInt("type"))
      }
    val update = UpdateOffer.fromJson(reply.optJSONObject("update"))
    // optInt also falls back to 60 when the field is present but not a number.
    return CheckInResponse(reply.optInt("checkInSeconds", DEFAULT_CHECK_IN_SECONDS), commands, update)
  }

  /**
   * Upload a JPEG screenshot for the device; throws [ControlApiException] on a non-2xx reply.
   * `PUT /v1/devices/{id}/screenshot`.
   */
  fun putScreenshot(jpeg: ByteArray) = put("screenshot", "image/jpeg", jpeg)

  /**
   * Upload log text for the device; throws [ControlApiException] on a non-2xx reply.
   * `PUT /v1/devices/{id}/logs`.
   */
  fun putLogs(text: ByteArray) = put("logs", "text/plain; charset=utf-8", text)

  private fun put(kind: String, contentType: String, body: ByteArray) {
    val result =
      http.request(
        "PUT",
        "${baseUrl()}/v1/devices/${identifier()}/$kind",
        authHeaders(mapOf("Content-Type" to contentType)),
        body,
      )
    if (result.status !in 200..299) throw ControlApiException(result.status, "$kind upload failed: ${result.status}")
  }

  /**
   * The Authorization pair is added last, so it replaces any Authorization already in extra.
   */
  private fun authHeaders(extra: Map<String, String>): Map<String, String> =
    extra + ("Authorization" to "Bearer $secret")

  companion object {
    /** The default if the check-in reply omits `checkInSeconds`. */
    const val DEFAULT_CHECK_IN_SECONDS = 60
    private val JSON_HEADERS = mapOf("Content-Type" to "application/json")
  }
}
