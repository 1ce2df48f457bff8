package com.veldeza.cast.display

/** Settings menu item action that does nothing. */
internal object OpenSettingsMenuNoOp {
    /**
     * The operator lets the object be called like a function, doing nothing.
     */
    operator fun invoke() = Unit
}
