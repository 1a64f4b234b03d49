/*
 * Shows a screen where the user chooses to capture a document image with the camera or pick one
 * from the gallery, and forwards each tap to a presenter taken from the global factory. Once the
 * activity is created, this view is attached to the presenter, the presenter is started, and only
 * then are click listeners wired. Theming comes in through setDesignColorSchema, which applies
 * each optional hex color to its own views and saves the primary color in mPrimaryColorHex. It
 * then rebuilds the camera button's gradient drawable from that saved color.
 */
package com.sdk.getidlib.ui.features.document_type

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import androidx.appcompat.content.res.AppCompatResources
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.document_type.PickDocumentImageContract
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_pick_document_image.*

class PickDocumentImageFragment : BaseFragment<PickDocumentImageContract.Presenter>(), PickDocumentImageContract.View {

    override val presenter: PickDocumentImageContract.Presenter by lazy { GetIDFactory.di!!.presentation.pickDocumentImage() }

    override val layoutRes: Int = R.layout.fragment_pick_document_image

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Attached before onStart so the presenter has a view to call back into while it starts.
        presenter.view = this
        presenter.onStart()
        setViews()
    }

    private fun setViews() {
        tvPickDocumentFromGallery.setOnClickListener { presenter.showDocumentImageLibrary() }
        // The camera icon and its label both trigger the same presenter action, so either can be
        // tapped.
        ivPickDocumentFromCamera.setOnClickListener { presenter.showDocumentImageCamera() }
        tvPickDocumentFromCamera.setOnClickListener { presenter.showDocumentImageCamera() }
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        design.backgroundColorHex?.let {
            pick_document_image_container?.background?.setTint(Color.parseColor(it))
        }

        design.primaryColorHex?.let {

            // Saved so that changeAcceptBackground, called at the end, can tint the camera
            // gradient; if primaryColorHex is null, whatever value was held before is used.
            mPrimaryColorHex = design.primaryColorHex

            tvPickDocumentFromGallery?.background?.setTint(Color.parseColor(it))

            ivPassportStatus?.setColorFilter(ColorTransparentUtils.transparentColor80(it), PorterDuff.Mode.SRC_IN)
        }

        design.textColorHex?.let {
            tvPickDocumentImageDescription?.setTextColor(ColorTransparentUtils.transparentColor70(it))
            tvPickDocumentImage?.setTextColor(ColorTransparentUtils.transparentColor90(it))
        }

        design.buttonTextColorHex?.let {
            tvPickDocumentFromGallery.setTextColor(ColorTransparentUtils.transparentColor90(it))
        }

        // Runs even when no color in the schema is set, so the camera button drawable is always
        // replaced.
        changeAcceptBackground()
    }

    private fun changeAcceptBackground() {
        // The double-bang requires the fragment to be attached to a context, or this throws.
        val acceptDrawable = AppCompatResources.getDrawable(context!!,
            R.drawable.ic_btn_main_gradient).apply {
            addTint(this, mPrimaryColorHex, true)
        }

        ivPickDocumentFromCamera?.setImageDrawable(acceptDrawable)
    }

    override fun setTranslation() {
        tvPickDocumentImage.text = Localization.dictionary.document_sourceChoice_title
        tvPickDocumentImageDescription.text = Localization.dictionary.document_sourceChoice_description
        tvPickDocumentFromGallery.text = Localization.dictionary.document_sourceChoice_galleryOption_mobile
        tvPickDocumentFromCamera.text = Localization.dictionary.document_shared_singleHeader_mobile
    }
}
