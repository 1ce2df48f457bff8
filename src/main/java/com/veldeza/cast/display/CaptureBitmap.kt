package com.veldeza.cast.display

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Capture the activity's window into a Bitmap via [PixelCopy]. Returns null
 * when the window has no size yet or the copy does not succeed.
 */
internal suspend fun CastDisplayActivity.captureBitmap(): Bitmap? {
    val decor = window.decorView
    // createBitmap rejects a zero width or height, so a window not yet laid out returns null here.
    if (decor.width == 0 || decor.height == 0) return null
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    // The result arrives on handler; only PixelCopy.SUCCESS resumes with true.
    val ok = suspendCancellableCoroutine<Boolean> { cont ->
        PixelCopy.request(
            window, bitmap,
            { result -> cont.resume(result == PixelCopy.SUCCESS) },
            handler,
        )
    }
    return if (ok) bitmap else null
}
