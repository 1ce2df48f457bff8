package com.veldeza.cast.agent

import org.json.JSONException
import org.json.JSONObject

/**
 * Result of executing one command: [succeeded] maps to the `done`/`failed` state and [message] is
 * the accompanying text. [toJson]/[fromJson] share one encoding so results round-trip.
 */
data class CommandResult(
    val id: Long,
    val succeeded: Boolean,
    val message: String,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("state", if (succeeded) "done" else "failed")
            .put("message", message)

    companion object {
        // A missing id throws JSONException. A missing or unknown state reads as failed, and a
        // missing message becomes an empty string.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): CommandResult =
            CommandResult(
                id = json.getLong("id"),
                succeeded = json.optString("state") == "done",
                message = json.optString("message"),
            )
    }
}
