/*
 * Shows a loading screen with a stepped animation while data is sent, and swaps it for an error
 * panel whose cancel, try-later and try-again controls forward to the presenter. The presenter
 * comes lazily from the GetIDFactory graph, is attached and started in onActivityCreated, and then
 * the animation and click handlers are set up. The panel switch, colors and texts arrive through
 * the contract methods showProgressView, showErrorView, setDesignColorSchema and setTranslation.
 * setDesignColorSchema keeps the primary color in mPrimaryColorHex, and changeAcceptBackground
 * reads it to tint the try-again gradient.
 */
package com.sdk.getidlib.ui.features.loading

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.loading.LoadingContract
import com.sdk.getidlib.ui.global.BaseFragment

class LoadingFragment : BaseFragment<LoadingContract.Presenter>(), LoadingContract.View {

    override val layoutRes: Int = R.layout.fragment_loading

    /**
     * The !! throws if GetIDFactory.di is still null the first time the presenter is read, which
     * happens in onActivityCreated.
     */
    override val presenter: LoadingContract.Presenter by lazy { GetIDFactory.di!!.presentation.loading() }

    //region Lifecycle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view is attached before onStart, so any view call the presenter makes from onStart
        // reaches this fragment.
        presenter.view = this
        presenter.onStart()
        // Listeners are set only after onStart, so no click can reach the presenter before it has
        // started.
        initView()
    }

    //endregion

    //region Contract

    override fun showProgressView() {
        // The sending and error panels are toggled together, so only one of the two is visible
        // after either call.
        requireView().findViewById<ConstraintLayout>(R.id.clSending).show()
        requireView().findViewById<ConstraintLayout>(R.id.clLoadingError).gone()
    }

    override fun showErrorView() {
        requireView().findViewById<ConstraintLayout>(R.id.clSending).gone()
        requireView().findViewById<ConstraintLayout>(R.id.clLoadingError).show()
    }

    //endregion

    //region Private methods

    private fun initView() {

        requireView().findViewById<AppCompatImageView>(R.id.ivAnim)
            .startAnimation(getLoadAnimation())

        requireView().findViewById<AppCompatTextView>(R.id.tvCancel)
            .setOnClickListener {
                presenter.onClickCancel()
            }


        requireView().findViewById<AppCompatTextView>(R.id.tvLater)
            .setOnClickListener {
                presenter.onClickLater()
            }

        // The try-again text and image both call the same presenter method, so either one retries.
        requireView().findViewById<AppCompatTextView>(R.id.tvTryAgain)
            .setOnClickListener {
                presenter.onClickTryAgain()
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivTryAgain)
            .setOnClickListener {
                presenter.onClickTryAgain()
            }
    }

    private fun getLoadAnimation(): Animation {
        val animation = AnimationUtils.loadAnimation(context, R.anim.progress_anim)
        // With a duration of 1000 ms and ANIM_FRAME_COUNT of 20, each step lasts 50 ms. For an
        // input of 0.37 the interpolator computes 7.4, truncates it to 7 and returns 0.35.
        animation.duration = 1000
        // advances the animation in discrete frame steps
        animation.interpolator = Interpolator { input ->
            (input * ANIM_FRAME_COUNT).toInt().toFloat() / ANIM_FRAME_COUNT
        }
        return animation
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {

        var colorHex = design.backgroundColorHex

        // Each schema color is optional, and a null value leaves the layout's own styling in
        // place; Color.parseColor throws IllegalArgumentException on a malformed hex string.
        if (colorHex != null) {
            val viewToChange = requireView().findViewById<ConstraintLayout>(R.id.loading_container)

            val background = viewToChange?.background
            background?.setTint(Color.parseColor(colorHex))
        }

        colorHex = design.primaryColorHex
        if (colorHex != null) {
            // Stored for changeAcceptBackground. When primaryColorHex is null, the field keeps
            // whatever value it already had.
            mPrimaryColorHex = design.primaryColorHex
            requireView().findViewById<AppCompatImageView>(R.id.ivAnim)
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor80(colorHex),
                    PorterDuff.Mode.SRC_IN
                )
            // SRC_IN keeps the drawable's shape from its alpha and paints it entirely in the given
            // color.
            requireView().findViewById<AppCompatTextView>(R.id.tvCancel)
                ?.background
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor80(colorHex),
                    PorterDuff.Mode.SRC_IN
                )
            requireView().findViewById<AppCompatTextView>(R.id.tvLater)
                ?.background
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor80(colorHex),
                    PorterDuff.Mode.SRC_IN
                )
        }
        colorHex = design.textColorHex
        if (colorHex != null) {
            // The sending text and the error description share the 70 variant, while the error
            // title uses 90.
            requireView().findViewById<AppCompatTextView>(R.id.tvSending)
                ?.setTextColor(ColorTransparentUtils.transparentColor70(colorHex))
            requireView().findViewById<AppCompatTextView>(R.id.tvError)
                ?.setTextColor(ColorTransparentUtils.transparentColor90(colorHex))
            requireView().findViewById<AppCompatTextView>(R.id.tvErrorDescription)
                ?.setTextColor(ColorTransparentUtils.transparentColor70(colorHex))
        }

        colorHex = design.buttonTextColorHex
        if (colorHex != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvCancel)
                .setTextColor(ColorTransparentUtils.transparentColor90(colorHex))
            requireView().findViewById<AppCompatTextView>(R.id.tvLater)
                .setTextColor(ColorTransparentUtils.transparentColor90(colorHex))
        }

        // Runs whether or not any color was set, so the try-again image always receives the
        // gradient tinted with the current mPrimaryColorHex.
        changeAcceptBackground()
    }

    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvSending).text =
            Localization.dictionary.submission__sendingData
        requireView().findViewById<AppCompatTextView>(R.id.tvError).text =
            Localization.dictionary.errors_verifyData_title
        requireView().findViewById<AppCompatTextView>(R.id.tvErrorDescription).text =
            Localization.dictionary.errors_verifyData_description
        requireView().findViewById<AppCompatTextView>(R.id.tvCancel).text =
            Localization.dictionary.global_shared_cancel
        requireView().findViewById<AppCompatTextView>(R.id.tvLater).text =
            Localization.dictionary.global_shared_tryLater
        requireView().findViewById<AppCompatTextView>(R.id.tvTryAgain).text =
            Localization.dictionary.global_shared_tryAgain
    }

    /**
     * Back presses are ignored, so the screen can only be left through the cancel, try-later or
     * try-again actions.
     */
    override fun onBackPressed() = Unit
    //endregion


    private fun changeAcceptBackground() {
        val btnGradient = AppCompatResources.getDrawable(
            requireContext(),
            R.drawable.ic_btn_main_gradient
        )
        // The tinted gradient becomes the try-again image below.
        btnGradient.addTint(mPrimaryColorHex, true)

        requireView().findViewById<AppCompatImageView>(R.id.ivTryAgain)?.setImageDrawable(
            btnGradient
        )
    }

    companion object {
        /**
         * The number of discrete positions the interpolator rounds the animation progress down to.
         */
        private const val ANIM_FRAME_COUNT = 20
    }
}
