/*
 * Checks UpdateOffer.fromJson parsing and UpdatePolicy's bucket, install window and decision, each
 * from plain values with no clock or device.
 */
package com.veldeza.cast.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules job 9 rests on: which offers are accepted, and when a device may install. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val json = """{"versionCode": 18, "versionName": "1.1.5", "url": "https://u.example/a.apk",
        "sha256": "${"AB".repeat(32)}", "size": 10}"""

    @Test
    fun offersMustBeHttpsSizedAndCarryADigest() {
        // The digest is lowercased, and force defaults to false when absent.
        val offer = UpdateOffer.fromJson(JSONObject(json))!!
        assertEquals("ab".repeat(32), offer.sha256)
        assertFalse(offer.force)
        // A plain http URL, a zero size, a digest shorter than 64 hex characters, a missing
        // versionName and null input each give null.
        assertNull(UpdateOffer.fromJson(JSONObject(json).put("url", "http://u.example/a.apk")))
        assertNull(UpdateOffer.fromJson(JSONObject(json).put("size", 0)))
        assertNull(UpdateOffer.fromJson(JSONObject(json).put("sha256", "ab")))
        assertNull(UpdateOffer.fromJson(JSONObject(json).apply { remove("versionName") }))
        assertNull(UpdateOffer.fromJson(null))
    }

    @Test
    fun eachBucketStartsInsideTheQuietWindowAndFailuresEndInGivingUp() {
        val policy = UpdatePolicy()
        assertEquals(0, UpdatePolicy.bucket("00000000-0000"))
        // The bucket of an identifier starting ffff-ffff is that value mod 100: 4294967295 mod 100
        // is 95.
        assertEquals(0xffffffffL.rem(100).toInt(), UpdatePolicy.bucket("ffff-ffff-0000"))
        // The window opens at minute 60 for bucket 0 and at minute 149 for bucket 99; minute 180
        // is past it for bucket 0.
        assertFalse(policy.inWindow(59, 0))
        assertTrue(policy.inWindow(60, 0))
        assertFalse(policy.inWindow(148, 99))
        assertTrue(policy.inWindow(149, 99))
        assertFalse(policy.inWindow(180, 0))
        val offer = UpdateOffer.fromJson(JSONObject(json))!!
        val day = 24 * 60 * 60_000L
        val failed = UpdateState(versionCode = 18, failures = UpdatePolicy.MAX_FAILURES, lastAttemptAt = day)
        // After MAX_FAILURES for version 18, the offer still waits two days later. Force installs
        // even at minute 600, outside the window. A newer version 19 installs because the failures
        // belong to 18.
        assertTrue(policy.decide(offer, 17, failed, 3 * day, 60, 0) is Decision.Wait)
        assertEquals(Decision.Install, policy.decide(offer.copy(force = true), 17, failed, 3 * day, 600, 0))
        assertEquals(Decision.Install, policy.decide(offer.copy(versionCode = 19), 17, failed, 3 * day, 60, 0))
    }
}
