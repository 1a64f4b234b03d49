/*
 * Tints drawables by hex color, dimming inactive ones through ColorTransparentUtils.
 */
package com.sdk.getidlib.app.utils

import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * Tints the drawable with the hex color: fully when isActive, at 30% opacity otherwise. A null
 * drawable or color leaves everything unchanged.
 */
fun Drawable?.addTint(hex: String?, isActive: Boolean) {
    if (this == null || hex == null) return
    val color = if (isActive) Color.parseColor(hex) else ColorTransparentUtils.transparentColor30(hex)
    // mutate gives this drawable its own state, so the tint does not spread to other drawables
    // that share it.
    mutate().setTint(color)
}

/**
 * The same as the extension form, for callers that pass the drawable as an argument.
 */
@JvmName("addTintTo")
fun addTint(drawable: Drawable?, hex: String?, isActive: Boolean) = drawable.addTint(hex, isActive)
