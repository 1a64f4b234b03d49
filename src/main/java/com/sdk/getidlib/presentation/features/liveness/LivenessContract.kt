/*
 * Contract between the liveness screen and its presenter. The view reports permission results,
 * dialog taps and camera frames to the presenter. The presenter drives the view by showing the
 * command for the current face action, warnings, error or success status, and the fatal error
 * screen.
 */
package com.sdk.getidlib.presentation.features.liveness

import com.sdk.getidlib.presentation.global.BaseContract

interface LivenessContract {

    interface Presenter : BaseContract.Presenter<View> {
        fun permissionDenied()

        fun onClickToGoSettings()

        fun startRecognize()

        fun onClickStatusInfoDialog()

        fun onClickStatusOkDialog()

        fun onClickStatusErrorDialog()

        fun onClickStatusWarningDialog()

        /**
         * Receives raw camera frame bytes, which LivenessPresenter forwards to the repository only
         * while a task is waiting for frames.
         */
        fun sendFrame(data: ByteArray)
    }

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)

        fun openAppSettings()

        fun showLivenessInfoDialog()

        fun showLivenessCheckStatusOk()

        fun showLivenessCheckStatusError(text: String)

        fun showLivenessCommandGood()

        fun showLivenessCommandSmile()

        fun showLivenessCommandCloseEyes()

        fun showLivenessCommandTurnLeft()

        fun showLivenessCommandTurnRight()

        fun hideLivenessCommandDialog()

        fun showLivenessWarning(text: String)

        fun hideLivenessWarning()

        fun showLivenessWarningOtherAction(detected: String, task: String)

        fun showFatalErrorScreen()
    }
}
