package com.veldeza.cast.update

/**
 * An update mechanism. Updaters.create returns the one this app uses.
 */
interface Updater {
  /** Whether this build can install updates. */
  val canInstallUpdates: Boolean

  /** Whether this app updates itself. */
  val selfUpdates: Boolean

  /** The last failure, or null. */
  val lastError: String?

  /** Hand an offered update over to this mechanism. */
  fun offer(offer: UpdateOffer)
}
