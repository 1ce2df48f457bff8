package com.veldeza.cast.update

/** An updater that never self-updates and ignores every offer. */
object NoUpdater : Updater {
    override val selfUpdates: Boolean = false
    override val canInstallUpdates: Boolean = false
    override val lastError: String? = null

    /**
     * Offers are dropped silently, and lastError stays null because nothing is ever attempted.
     */
    override fun offer(offer: UpdateOffer) = Unit
}
