package com.veldeza.cast.update

import java.io.File
import java.io.IOException

/** Verifies and installs a downloaded APK, hiding the PackageManager details. */
interface PackageInstall {
    /** Whether this app is currently allowed to install packages. */
    fun canInstall(): Boolean

    /** Check the downloaded archive [file] against [offer]: null when it is fine, else why not. */
    fun verifyArchive(file: File, offer: UpdateOffer): String?

    /** Install [file]. */
    @Throws(IOException::class)
    fun install(file: File)
}
