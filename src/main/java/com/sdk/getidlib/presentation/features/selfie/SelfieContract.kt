/*
 * Declares both sides of the selfie screen. The view runs the camera, preview and settings
 * actions. The presenter receives camera results and button clicks and tells the view what to
 * show.
 */
package com.sdk.getidlib.presentation.features.selfie

import android.content.Context
import android.graphics.Bitmap
import com.sdk.getidlib.presentation.global.BaseContract
import java.io.File

interface SelfieContract {
    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun takePicture()
        fun takeVideo()
        fun stopVideo()
        fun blink()
        fun showPreviewPicture(image: Bitmap)
        fun captureButtonAvailable()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onCameraOpened()
        /**
         * Takes a nullable bitmap and a Context so the presenter can write the image under the
         * app's files directory.
         */
        fun onPictureTaken(image: Bitmap?, context: Context)
        fun onVideoTaken(file: File)
        fun permissionDenied()
        fun onClickToGoSettings()
        fun onCaptureClicked()
        fun onRetakeClicked()
        fun onUsePhotoClicked()
    }
}
