package com.veldeza.cast.agent

import com.veldeza.cast.update.UpdateOffer

/**
 * Update defaults to null, so replies without an offer need no value.
 */
data class CheckInResponse(
    val checkInSeconds: Int,
    val commands: List<Command>,
    /** An update offered to this device, or `null` when there is none. */
    val update: UpdateOffer? = null,
)
