package com.veldeza.cast.agent

/** HTTP seam so the client is testable without a network (fakes supply canned replies). */
fun interface Http {
  /**
   * A null body sends no payload; non-2xx statuses are returned, not thrown.
   */
  fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResult
}
