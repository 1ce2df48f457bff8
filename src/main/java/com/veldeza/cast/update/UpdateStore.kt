package com.veldeza.cast.update

/** Persists the update bookkeeping as a JSON string. */
interface UpdateStore {
  /**
   * Null means nothing has been saved yet, so UpdateState.fromJson starts fresh.
   */
  var updateState: String?
}
