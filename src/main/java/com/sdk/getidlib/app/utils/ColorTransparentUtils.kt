/*
 * Turns a hex color into an ARGB int at a chosen opacity, replacing any alpha the hex carried.
 */
package com.sdk.getidlib.app.utils

import android.graphics.Color

import kotlin.math.roundToInt

/**
 * transparentColorNN turns a hex color such as "#3D6BF7" into the same color at NN% opacity.
 */
object ColorTransparentUtils {

    fun transparentColor30(hex: String): Int = withOpacity(hex, 30)

    fun transparentColor40(hex: String): Int = withOpacity(hex, 40)

    fun transparentColor50(hex: String): Int = withOpacity(hex, 50)

    fun transparentColor60(hex: String): Int = withOpacity(hex, 60)

    fun transparentColor70(hex: String): Int = withOpacity(hex, 70)

    fun transparentColor80(hex: String): Int = withOpacity(hex, 80)

    fun transparentColor90(hex: String): Int = withOpacity(hex, 90)

    private fun withOpacity(hex: String, percent: Int): Int {
        val alpha = (255 * percent / 100.0).roundToInt()
        // Example: 30% gives round(76.5) = 77, 0x4D, so "#3D6BF7" becomes 0x4D3D6BF7. From 50% up
        // (127.5 rounds to 128), the alpha sets the sign bit, which is how ARGB ints hold it.
        return (alpha shl 24) or (Color.parseColor(hex) and 0x00FFFFFF)
    }
}
