package com.veldeza.cast.display

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** Downscales to at most 1280 px wide (keeping aspect ratio) and encodes as JPEG at quality 70. */
internal suspend fun encodeScreenshotJpeg(bitmap: Bitmap): ByteArray {
    val source = if (bitmap.width > 1280) {
        // Multiply before dividing so integer math keeps precision: 1920x1080 becomes 1280 x
        // (1080*1280/1920) = 720.
        val targetHeight = bitmap.height * 1280 / bitmap.width
        Bitmap.createScaledBitmap(bitmap, 1280, targetHeight, true)
    } else bitmap
    return ByteArrayOutputStream().use { out ->
        source.compress(Bitmap.CompressFormat.JPEG, 70, out)
        out.toByteArray()
    }
}
