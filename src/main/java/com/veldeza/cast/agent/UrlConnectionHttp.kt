/*
 * Performs one blocking HTTP exchange: sets method, timeouts and headers, streams an optional
 * body, reads the reply text from the input or error stream, then disconnects even on failure.
 */
package com.veldeza.cast.agent

import java.net.HttpURLConnection
import java.net.URL

/** [Http] over [HttpURLConnection] (built-in TLS, no deps). */
class UrlConnectionHttp(private val timeoutMs: Int = 15_000) : Http {
  override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResult {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
      conn.requestMethod = method
      conn.connectTimeout = timeoutMs
      conn.readTimeout = timeoutMs
      conn.useCaches = false
      headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
      if (body != null) {
        conn.doOutput = true
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }
      }
      val status = conn.responseCode
      // For 400 and above inputStream throws, so errorStream is read instead; if it is null, the
      // body comes back empty.
      val stream = if (status in 200..399) conn.inputStream else conn.errorStream
      return HttpResult(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    } finally {
      conn.disconnect()
    }
  }
}
