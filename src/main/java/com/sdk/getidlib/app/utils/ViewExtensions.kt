/*
 * Short visibility setters for views, where show, hide and gone set VISIBLE, INVISIBLE and GONE,
 * plus a text color setter that takes a hex string.
 */
package com.sdk.getidlib.app.utils

import android.graphics.Color
import android.view.View
import android.widget.TextView

fun View.show() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

/**
 * Hidden views become GONE when isGoneWhenHidden, INVISIBLE (keeping their space) otherwise.
 */
fun View.setVisibility(visible: Boolean, isGoneWhenHidden: Boolean) {
    when {
        visible -> show()
        isGoneWhenHidden -> gone()
        else -> hide()
    }
}

fun TextView.setTextColor(hex: String) {
    // parseColor throws IllegalArgumentException for a string it cannot read.
    setTextColor(Color.parseColor(hex))
}
