package com.veldeza.cast.agent

import java.io.IOException

/** Thrown when a control-plane call gets a non-2xx reply. */
class ControlApiException(val status: Int, message: String) : IOException(message)
