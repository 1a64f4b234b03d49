/*
 * Sets how a screen's accept button looks and where its clicks go. Both functions look up ivAccept
 * and tvAccept under the receiver view, so the view must contain both.
 */
package com.sdk.getidlib.ui.common

import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.addTint

/**
 * The accept button (ivAccept under tvAccept) of a screen: faded and not clickable while inactive.
 */
internal fun View.setAcceptButtonState(isActive: Boolean, primaryColorHex: String?) {
    // The inactive state swaps in the alpha gradient and greys the text with whiteOpacityColor;
    // addTint gets both the primary colour and the state.
    val background = AppCompatResources.getDrawable(
        context,
        if (isActive) R.drawable.ic_btn_main_gradient else R.drawable.ic_btn_main_gradient_alpha
    )
    background.addTint(primaryColorHex, isActive)
    findViewById<AppCompatImageView>(R.id.ivAccept).apply {
        setImageDrawable(background)
        // A disabled view ignores touches, so the handler from setOnAcceptClickListener only fires
        // while the button is active.
        isEnabled = isActive
    }
    findViewById<AppCompatTextView>(R.id.tvAccept).apply {
        setTextColor(ContextCompat.getColor(context, if (isActive) android.R.color.white else R.color.whiteOpacityColor))
        isEnabled = isActive
    }
}

/**
 * Hands the clicks on the accept button, its image and its text, to onClick.
 */
internal fun View.setOnAcceptClickListener(onClick: () -> Unit) {
    findViewById<View>(R.id.ivAccept).setOnClickListener { onClick() }
    findViewById<View>(R.id.tvAccept).setOnClickListener { onClick() }
}
