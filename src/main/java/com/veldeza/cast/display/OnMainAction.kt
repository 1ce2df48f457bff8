package com.veldeza.cast.display

import kotlinx.coroutines.CoroutineScope

/**
 * Body run on the main thread by `onMain`; it invokes the wrapped block.
 */
class OnMainAction(
    private val block: suspend () -> Any?,
) {
    /** Run the wrapped block and return its result. */
    suspend operator fun invoke(scope: CoroutineScope): Any? = block()
}
