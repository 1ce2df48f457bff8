package com.veldeza.cast.agent

/** A completed HTTP exchange — the agent only needs the status and body text. */
data class HttpResult(val status: Int, val body: String)
