package com.veldeza.cast.update

/** The outcome of an install session, as [UpdateResultReceiver] hands it to [SelfUpdater]. */
sealed interface InstallResult {
    object Success : InstallResult

    data class Failure(val message: String) : InstallResult
}
