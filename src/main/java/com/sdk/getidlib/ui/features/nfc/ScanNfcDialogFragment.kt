/*
 * Shows a bottom sheet while an NFC scan runs, optionally recolored from two color strings. create
 * stores the primary and text colors in the arguments bundle. onCreate sets the dialog style and
 * onCreateView inflates the layout. onActivityCreated makes the sheet container transparent and
 * fully expanded, tints the views from whichever colors are present, and sets the localized
 * labels. Tapping the cancel label dismisses the dialog.
 */
package com.sdk.getidlib.ui.features.nfc

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.agrawalsuneet.dotsloader.loaders.LinearDotsLoader
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils

class ScanNfcDialogFragment : BottomSheetDialogFragment() {

    companion object {

        /**
         * Both colors default to null, and a null is stored under its key as well;
         * onActivityCreated then reads null back and skips that tinting block.
         */
        fun create(primaryColor: String? = null, textColor: String? = null): ScanNfcDialogFragment {
            return ScanNfcDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(PRIMARY_COLOR_KEY, primaryColor)
                    putString(TEXT_COLOR_KEY, textColor)
                }
            }
        }

        private const val PRIMARY_COLOR_KEY = "primary_color"
        private const val TEXT_COLOR_KEY = "text_color"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_scan_nfc, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment needs setStyle before its dialog is built, so it is called here rather
        // than after the view exists.
        setStyle(STYLE_NORMAL, R.style.NfcBottomSheetDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let {
            // The inflated view's parent is the sheet container. Clearing its background lets only
            // the layout's own shapes show, and STATE_EXPANDED opens the sheet fully instead of at
            // peek height.
            val bottomSheetView = it.parent as View
            bottomSheetView.setBackgroundColor(Color.TRANSPARENT)
            val behavior = BottomSheetBehavior.from(bottomSheetView)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        val primaryColor = arguments?.getString(PRIMARY_COLOR_KEY, null)
        val textColor = arguments?.getString(TEXT_COLOR_KEY, null)

        if (primaryColor != null) {
            // SRC_IN replaces the button background's color but keeps the drawable's shape. The
            // scan image uses MULTIPLY instead, so the color is blended with the image's pixels.
            requireView().findViewById<AppCompatTextView>(R.id.tvCancelScan)?.background?.setColorFilter(
                ColorTransparentUtils.transparentColor80(primaryColor),
                PorterDuff.Mode.SRC_IN
            )
            requireView().findViewById<AppCompatImageView>(R.id.ivScanNfc)?.setColorFilter(
                    ColorTransparentUtils.transparentColor80(primaryColor),
                    PorterDuff.Mode.MULTIPLY
                )

            requireView().findViewById<LinearDotsLoader>(R.id.loader).apply {
                setSelectedColor(ColorTransparentUtils.transparentColor80(primaryColor))
            }
        }

        // The cancel label gets the transparentColor80 value of the text color and the
        // ready-to-scan label gets transparentColor90.
        if (textColor != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvCancelScan).apply {
                setTextColor(ColorTransparentUtils.transparentColor80(textColor))
            }
            requireView().findViewById<TextView>(R.id.tvReadyToScan).apply {
                setTextColor(ColorTransparentUtils.transparentColor90(textColor))
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvCancelScan).setOnClickListener {
            dismiss()
        }

        // Labels come from Localization.dictionary on every creation, whether or not any colors
        // were passed.
        requireView().findViewById<AppCompatTextView>(R.id.tvCancelScan).text = Localization.dictionary.global_shared_cancel
        requireView().findViewById<TextView>(R.id.tvReadyToScan).text = Localization.dictionary.document_nfc_scan
    }
}
