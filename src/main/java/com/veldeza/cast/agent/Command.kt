package com.veldeza.cast.agent

/** A pending command as delivered by the check-in response. */
data class Command(
    val id: Long,
    val type: Int,
)
