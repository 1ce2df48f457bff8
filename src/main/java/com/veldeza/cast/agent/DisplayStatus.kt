package com.veldeza.cast.agent

/** The display side of the status payload. */
data class DisplayStatus(
  val screenOn: Boolean,
  val lastPagePingSecondsAgo: Long?,
  val watchdogArmed: Boolean,
  val recentErrors: List<String>,
  val userAgent: String,
)
