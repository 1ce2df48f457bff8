package com.veldeza.cast.app

import android.app.Activity
import android.os.Bundle

/**
 * Closes itself as soon as it is created.
 */
class FakeHomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
