/*
 * The view starts fully transparent. Each blink() sets it opaque and fades it back to invisible
 * over BLINK_DURATION_MS.
 */
package com.sdk.getidlib.ui.view.blink

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * A transparent overlay that flashes white, as a camera shutter does, on blink().
 */
class BlinkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        // A background from the layout is kept; otherwise the flash is white.
        if (background == null) setBackgroundColor(Color.WHITE)
        alpha = 0f
    }

    fun blink() {
        // Cancelling first means a blink during a running fade restarts from full opacity instead
        // of continuing the old animation.
        animate().cancel()
        alpha = 1f
        animate()
            .alpha(0f)
            .setDuration(BLINK_DURATION_MS)
            .start()
    }

    companion object {
        private const val BLINK_DURATION_MS = 300L
    }
}
