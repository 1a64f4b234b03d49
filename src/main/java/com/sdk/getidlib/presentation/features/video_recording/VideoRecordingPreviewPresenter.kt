/*
 * Backs the video preview screen: it shows the recorded video held by the repository, clears it on
 * a retake, and moves the flow on once the finish screen is done.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * Plays the recorded video; the user retakes it or uses it, and a finish screen closes the step.
 */
class VideoRecordingPreviewPresenter(
    private val videoRecordingRepository: VideoRecordingRepository
) : BasePresenterImpl<VideoRecordingPreviewContract.View>(), VideoRecordingPreviewContract.Presenter {

    override lateinit var view: VideoRecordingPreviewContract.View
    override var flowScreen: String? = Screens.VideoRecordingPreview.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "video-preview"

    /**
     * super.onStart sends the "video-preview" opened event before this screen becomes the flow's
     * current item; the video passed to the view may be null when the repository holds none.
     */
    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.BACK)
        view.showPreview(videoRecordingRepository.video)
    }

    /**
     * The rejected video is dropped and the view goes back to the recording screen.
     */
    override fun retakeVideo() {
        videoRecordingRepository.video = null
        view.retakeVideo()
    }

    override fun useVideo() {
        view.showVideoRecordingFinishScreen()
    }

    /**
     * When there is no next flow item this exits, so a video step that is last in the flow closes
     * the whole activity.
     */
    override fun finishVideoRecordingStep() {
        navigateToNextFlowScreen()
    }
}
