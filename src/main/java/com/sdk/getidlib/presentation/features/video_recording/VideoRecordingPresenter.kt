/*
 * Runs a read-aloud video recording, and isRecording decides what a finished file means. The
 * record button starts the recorder into a fixed file or asks it to stop. onRecordingStarted
 * starts a one-second countdown that stops the recorder at zero. onVideoTaken keeps the file and
 * opens the preview only while isRecording is still true. Pausing clears the flag first, so the
 * file that arrives after a pause is deleted.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode
import java.io.File
import kotlinx.coroutines.Job

/**
 * Records the video while the user reads the text, for as long as the configuration and the
 * server allow, keeps it and shows its preview.
 */
class VideoRecordingPresenter(
    private val repository: VideoRecordingRepository
) : BasePresenterImpl<VideoRecordingContract.View>(), VideoRecordingContract.Presenter {

    override lateinit var view: VideoRecordingContract.View
    override var flowScreen: String? = Screens.VideoRecording.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "video-recording"

    private var isRecording = false
    private var countdownJob: Job? = null

    /**
     * Example: a duration of 30000 gives 30; integer division drops any part second, so 30500 also
     * gives 30.
     */
    private val durationSeconds: Int
        get() = repository.videoSecondsDuration / MILLIS_IN_SECOND

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.BACK)
        // Clears the title of the screen before; the text to read says what to do.
        view.changeTitleToolbar(String.empty)
        // The configured length capped by the server's, in milliseconds from here on.
        repository.setVideoSecondsDuration()
        // Every start begins idle, with the full duration shown.
        isRecording = false
        view.changeRecordingState(false)
        view.showReadableText(repository.readableText)
        view.showRemainingSeconds(durationSeconds)
    }

    /**
     * A recording cut short by leaving the screen is dropped; the user records again on return.
     */
    override fun onPause() {
        super.onPause()
        if (isRecording) {
            isRecording = false
            countdownJob?.cancel()
            view.stopRecording()
            view.changeRecordingState(false)
            view.showRemainingSeconds(durationSeconds)
        }
    }

    override fun onRecordClicked() {
        if (isRecording) {
            view.stopRecording()
            return
        }
        // Without a context there is no directory, and the click does nothing.
        val directory = view.viewContext?.filesDir ?: return
        // The new recording replaces the file of an earlier one.
        repository.video = null
        isRecording = true
        view.changeRecordingState(true)
        view.startRecording(File(directory, VIDEO_FILE_NAME))
    }

    /**
     * Counts the allowed seconds down and ends the recording when they are up.
     */
    override fun onRecordingStarted() {
        // Each tick lowers the count by one, never below zero; with 30 seconds, the thirtieth tick
        // shows 0 and stops the recorder.
        var remaining = durationSeconds
        // Cancels a countdown still running, so two never tick at once.
        countdownJob?.cancel()
        countdownJob = startCoroutineTimer(MILLIS_IN_SECOND.toLong(), MILLIS_IN_SECOND.toLong()) {
            remaining = maxOf(0, remaining - 1)
            view.showRemainingSeconds(remaining)
            if (remaining == 0) {
                countdownJob?.cancel()
                view.stopRecording()
            }
        }
    }

    override fun onVideoTaken(file: File) {
        countdownJob?.cancel()
        // onPause set this false, so this is the cut-short recording, which is not kept.
        if (!isRecording) {
            file.delete()
            return
        }
        isRecording = false
        view.changeRecordingState(false)
        repository.video = file
        navigateTo(Screens.VideoRecordingPreview)
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    private companion object {
        const val MILLIS_IN_SECOND = 1000
        const val VIDEO_FILE_NAME = "video_recording.mp4"
    }
}
