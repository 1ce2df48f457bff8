package com.veldeza.cast.update

/** The outcome of an update check. */
sealed interface Decision {
    /** Go ahead and install. */
    object Install : Decision

    /** Hold off for now; [reason] says why. */
    data class Wait(val reason: String) : Decision
}
