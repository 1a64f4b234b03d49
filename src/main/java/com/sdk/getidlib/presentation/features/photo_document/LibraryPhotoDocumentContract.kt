/*
 * Declares the presenter and view roles of a document photo screen that handles front, back and
 * single-side previews, MRZ records and an accept button. saveImage takes an image type chosen
 * from the companion constants, and the view's front and back preview methods let the screen show
 * both sides at once.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BaseContract

internal interface LibraryPhotoDocumentContract {
    companion object {
        // saveImage's image types: a two-sided document's front, its back, a one-sided document.
        const val FRONT_IMAGE = 1
        const val BACK_IMAGE = 2
        const val SINGLE_IMAGE = 3
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun permissionDenied()
        fun onClickToGoSettings()
        fun saveMrzRecord(record: MrzRecord?)
        fun getMrzRecord(): MrzRecord?
        fun changeAcceptButtonState()
        fun isMrzRequired(): Boolean
        /**
         * imageType is expected to be one of FRONT_IMAGE, BACK_IMAGE or SINGLE_IMAGE.
         */
        fun saveImage(image: Bitmap, requireContext: Context, imageType: Int)
    }

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun getDocState(docState: DocumentState)
        fun changeAcceptButtonState(acceptButtonEnabled: Boolean)
        /**
         * isSingleImage lets the front preview slot also hold a one-sided document.
         */
        fun showFrontPreview(bitmap: Bitmap, isSingleImage: Boolean)
        fun showBackPreview(bitmap: Bitmap)
        /**
         * The flag chooses which preview to clear: true for the front, false for the back.
         */
        fun clearPreview(isFrontPreview: Boolean)
        fun showErrorDialog(title: String, description: String)
    }
}
