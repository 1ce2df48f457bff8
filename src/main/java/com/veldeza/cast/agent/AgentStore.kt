package com.veldeza.cast.agent

/** The device's persisted management state: registration flag and leftover command results. */
interface AgentStore {
    /** Whether the device is registered. */
    var registered: Boolean

    /** Command results that still need to reach the server. */
    var pendingResults: String?

    /** Replace the device identifier. */
    fun replaceIdentifier()
}
