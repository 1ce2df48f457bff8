/*
 * Streams the offered APK from its URL into the given file, hashing every chunk with SHA-256 as it
 * is written. A non-200 status, a byte count over or under offer.size, or a hex digest that
 * differs from offer.sha256 each throw IOException. The connection is disconnected in finally,
 * even when a check throws.
 */
package com.veldeza.cast.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Downloads the offered APK over HTTP, streaming it to a file while computing
 * the SHA-256, and verifying the size and checksum match the published values.
 */
class HttpApkDownload(private val timeoutMs: Int = 30_000) : ApkDownload {

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun fetch(offer: UpdateOffer, file: File) {
        val connection = URL(offer.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.useCaches = false
            // Reading responseCode sends the request, so the timeouts and cache setting must be
            // set before this line.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("download failed: HTTP ${connection.responseCode}")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checking inside the loop stops an oversized body within one 64 KiB
                        // buffer of the limit.
                        if (total > offer.size) {
                            throw IOException("download larger than ${offer.size} bytes")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // The loop only guards against overruns, so a stream that ends early is caught here.
            if (total != offer.size) {
                throw IOException("download was $total bytes, expected ${offer.size}")
            }
            // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64
            // characters. The comparison is case-sensitive.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != offer.sha256) throw IOException("checksum mismatch")
        } finally {
            connection.disconnect()
        }
    }
}
