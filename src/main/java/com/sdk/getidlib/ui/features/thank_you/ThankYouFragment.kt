/*
 * Renders the thank-you screen as the view of a ThankYouContract presenter. In onActivityCreated
 * it first wires the accept image and label to presenter.onClickAgree. It then sets itself as the
 * presenter's view and calls onStart. The View methods fill in the texts, labels and colors.
 * setDesignColorSchema stores the primary color in mPrimaryColorHex, which changeAcceptBackground
 * then reads to tint the button.
 */
package com.sdk.getidlib.ui.features.thank_you

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.thank_you.ThankYouContract
import com.sdk.getidlib.ui.global.BaseFragment

class ThankYouFragment : BaseFragment<ThankYouContract.Presenter>(),
    ThankYouContract.View {
    private var designColorSchema: DesignColorSchema? = null

    override val layoutRes: Int = R.layout.fragment_thank_you

    /**
     * Being lazy, the first read of GetIDFactory.di happens on first use of presenter, in
     * onActivityCreated, and a null di throws there.
     */
    override val presenter: ThankYouContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.thankYou()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        presenter.also {
            // The view is assigned before onStart so that anything onStart does through the view
            // already reaches this fragment.
            it.view = this
            it.onStart()
        }
    }

    private fun setViews() {
        // The image and the label both call onClickAgree, so tapping either the button graphic or
        // its text agrees.
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).setOnClickListener { presenter.onClickAgree() }
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).setOnClickListener { presenter.onClickAgree() }
    }

    override fun setAgreeButtonTitle(title: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).text = title
    }

    override fun showTitle(title: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = title
    }

    override fun showDetailsText(detailsText: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tvShortDescription).text = detailsText
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        design.also {
            // Only a light theme swaps in the light logo; otherwise the layout's own logo stays.
            if (it.isLightTheme) requireView().findViewById<AppCompatImageView>(R.id.ivLogo)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_logo_short_description_light
                    )
                )
            // This must be set before changeAcceptBackground runs. Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse. With a null color, the face
            // and divider keep their default tint.
            mPrimaryColorHex = it.primaryColorHex
            mPrimaryColorHex?.let { primaryColorHex ->
                val color = Color.parseColor(primaryColorHex)
                requireView().findViewById<AppCompatImageView>(R.id.ivFace).drawable.setTint(color)
                requireView().findViewById<AppCompatImageView>(R.id.ivDividerThankYou).drawable.setTint(color)
            }
            // The title and the description both use the transparentColor70 value of the text
            // color.
            it.textColorHex?.let { textColor ->
                requireView().findViewById<AppCompatTextView>(R.id.tvTitle)
                    .setTextColor(ColorTransparentUtils.transparentColor70(textColor))
                requireView().findViewById<AppCompatTextView>(R.id.tvShortDescription)
                    .setTextColor(ColorTransparentUtils.transparentColor70(textColor))
            }
            changeAcceptBackground()
            designColorSchema = design
        }
    }

    /**
     * Loads a fresh gradient drawable on each call, tints it via addTint with mPrimaryColorHex,
     * and sets it as the accept image.
     */
    private fun changeAcceptBackground() {
        val background = AppCompatResources.getDrawable(
            requireContext(),
            R.drawable.ic_btn_main_gradient
        )
        background.addTint(mPrimaryColorHex, true)
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).setImageDrawable(background)
    }

    /**
     * This overwrites the same views as showTitle and showDetailsText, so whichever of them runs
     * last decides the text.
     */
    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = Localization.dictionary.thanks__header
        requireView().findViewById<AppCompatTextView>(R.id.tvShortDescription).text = Localization.dictionary.thanks__description
    }
}
