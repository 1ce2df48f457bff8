package com.veldeza.cast.update

import org.json.JSONObject

/**
 * An update offered to this device: version, download URL, SHA-256 digest
 * and size, and whether it is forced.
 */
data class UpdateOffer(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val force: Boolean,
) {
    companion object {
        /** Null when the record is missing or malformed, its URL is not
         * HTTPS, its size is not positive or its digest is not 64 characters. */
        fun fromJson(o: JSONObject?): UpdateOffer? {
            if (o == null) return null
            // A missing key or wrong type makes JSONObject throw, which becomes null rather than a
            // partial offer.
            return try {
                // The digest is lowercased before the length check; 64 hex characters encode the
                // 32 bytes of a SHA-256 digest.
                UpdateOffer(
                    versionCode = o.getLong("versionCode"),
                    versionName = o.getString("versionName"),
                    url = o.getString("url"),
                    sha256 = o.getString("sha256").lowercase(),
                    size = o.getLong("size"),
                    force = o.optBoolean("force", false),
                ).takeIf { it.url.startsWith("https://") && it.size > 0 && it.sha256.length == 64 }
            } catch (e: Exception) {
                null
            }
        }
    }
}
