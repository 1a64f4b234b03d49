/*
 * The screen shown after video recording. The presenter answers the view's retake, use and finish
 * choices, and the view shows the file, the recording screen again or the finish screen.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.presentation.global.BaseContract

import java.io.File

/**
 * Contract for playing back the recorded video before it is used.
 */
interface VideoRecordingPreviewContract {
    interface Presenter : BaseContract.Presenter<View> {
        fun retakeVideo()

        fun useVideo()

        fun finishVideoRecordingStep()
    }

    interface View : BaseContract.View {
        fun showPreview(videoRecorded: File?)

        fun showVideoRecordingFinishScreen()

        fun retakeVideo()
    }
}
