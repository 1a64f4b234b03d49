/*
 * Declares the presenter and view roles of the camera document screen: the presenter receives
 * capture, retake and confirm actions, the taken picture and MRZ records, while the view triggers
 * the camera, shows the preview and error dialogs and toggles the permission layout.
 * FrontPhotoDocumentPresenter overrides onRetakeClicked and onUsePhotoClicked from this presenter
 * role.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BaseContract

interface PhotoDocumentContract {
    interface Presenter : BaseContract.Presenter<View> {
        /**
         * The image is nullable, so implementations must handle a capture that produced no bitmap.
         */
        fun onPictureTaken(image: Bitmap?, context: Context)
        fun permissionDenied()
        fun onClickToGoSettings()
        fun onCaptureClicked()
        fun onRetakeClicked()
        fun onUsePhotoClicked()
        fun saveMrzRecord(record: MrzRecord?)
        fun getMrzRecord(): MrzRecord?
        fun isMrzRequired(): Boolean
        /**
         * The locale may be null.
         */
        fun getAcceptableCountryDocuments(phoneLocale: String?)
    }

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun takePicture()
        fun blink()
        fun showPreviewPicture(image: Bitmap)
        fun showErrorDialog(title: String, description: String)
    }
}
