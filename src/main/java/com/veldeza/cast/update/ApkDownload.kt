package com.veldeza.cast.update

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Downloads the APK and checks the published checksum, hiding HTTP from the updater. */
fun interface ApkDownload {
    /**
     * Download the offered APK to [file]. Throws if the download or its
     * integrity check fails.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fetch(offer: UpdateOffer, file: File)
}
