/*
 * Declares the video screen. The presenter decides when the view starts or stops the recorder and
 * what it shows. The view reports the recorder starting, the finished file, a denied camera
 * permission and the settings click.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.presentation.global.BaseContract
import java.io.File

/**
 * Contract for recording the video in which the user reads the shown text aloud.
 */
interface VideoRecordingContract {
    interface View : BaseContract.View {
        fun showReadableText(text: String)
        fun showRemainingSeconds(seconds: Int)
        fun changeRecordingState(isRecording: Boolean)
        fun startRecording(file: File)
        fun stopRecording()
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun openAppSettings()
    }

    interface Presenter : BaseContract.Presenter<View> {
        /**
         * Starts a recording, or ends the one running.
         */
        fun onRecordClicked()
        fun onRecordingStarted()
        fun onVideoTaken(file: File)
        fun permissionDenied()
        fun onClickToGoSettings()
    }
}
