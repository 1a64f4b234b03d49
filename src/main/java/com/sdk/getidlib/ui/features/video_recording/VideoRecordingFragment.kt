/*
 * Runs the read-aloud video step: after the camera permission, the microphone is requested, and
 * the camera then starts with or without sound. The record button goes to the presenter, which
 * shows the text and countdown and starts and stops recording through the view methods. The camera
 * listener reports both the start of a recording and the finished file back to the presenter.
 */
package com.sdk.getidlib.ui.features.video_recording

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Mode
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingContract
import com.sdk.getidlib.ui.common.checkCameraPermission
import com.sdk.getidlib.ui.common.isPermissionGranted
import com.sdk.getidlib.ui.common.requestPermission
import com.sdk.getidlib.ui.common.showCameraPermissionLayout
import com.sdk.getidlib.ui.common.startAppSettings
import com.sdk.getidlib.ui.common.startFrontCamera
import com.sdk.getidlib.ui.common.tintCameraPermissionLayout
import com.sdk.getidlib.ui.common.translateCameraPermissionLayout
import com.sdk.getidlib.ui.global.BaseFragment
import java.io.File
import java.util.Locale

/**
 * Records the user, with the front camera and the microphone, while the text to read is shown.
 */
class VideoRecordingFragment : BaseFragment<VideoRecordingContract.Presenter>(),
    VideoRecordingContract.View,
    PermissionRequestFragment.Listener {

    override val layoutRes: Int = R.layout.fragment_video_recording

    override val presenter: VideoRecordingContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.videoRecording()
    }

    /** Set once the microphone was refused: the video is then recorded without sound. */
    private var isAudioRefused = false

    /**
     * The camera is looked up on each read, so it needs an attached view.
     */
    private val camera: CameraView
        get() = requireView().findViewById(R.id.camera)

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.view = this
        presenter.onStart()
    }

    /**
     * The camera is needed; the microphone is asked for after it, on every start as well.
     */
    override fun onStart() {
        super.onStart()
        checkCameraPermission()
    }

    override fun onDestroyView() {
        // The listener is detached here, so camera callbacks no longer reach the presenter once
        // the view is gone.
        camera.removeCameraListener(cameraListener)
        super.onDestroyView()
    }

    /**
     * Example: with the camera granted and audio not yet asked, audio is requested; its grant
     * comes back here, audio is now granted, and initCamera runs. If audio was refused earlier,
     * the camera starts directly.
     */
    override fun permissionGranted(permissionName: String) {
        if (!isAudioRefused && !isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            requestPermission(Manifest.permission.RECORD_AUDIO)
        } else {
            initCamera()
        }
    }

    override fun permissionDenied(messageDenied: String?) {
        // When the camera is already granted, the denial can only be the microphone's, so
        // recording goes on without sound; otherwise the camera was refused and the presenter is
        // told.
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            isAudioRefused = true
            initCamera()
        } else {
            presenter.permissionDenied()
        }
    }

    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) =
        showCameraPermissionLayout(visibility) { presenter.onClickToGoSettings() }

    override fun openAppSettings() = startAppSettings()

    override fun showReadableText(text: String) {
        requireView().findViewById<TextView>(R.id.tvReadableText).text = text
    }

    override fun showRemainingSeconds(seconds: Int) {
        // Shows minutes and zero-padded seconds: 75 gives "1:15" and 5 gives "0:05"; Locale.ROOT
        // keeps the digits ASCII.
        requireView().findViewById<TextView>(R.id.tvRemainingTime).text =
            String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }

    override fun changeRecordingState(isRecording: Boolean) {
        requireView().findViewById<View>(R.id.btnRecord)
            .setBackgroundResource(if (isRecording) R.drawable.ic_record_stop else R.drawable.ic_capture)
    }

    /**
     * Makes a full video recording into the presenter's file, unlike the selfie screen's snapshot.
     */
    override fun startRecording(file: File) = camera.takeVideo(file)

    override fun stopRecording() {
        // Stopping is skipped when nothing is being recorded.
        if (camera.isTakingVideo) camera.stopVideo()
    }

    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)
        // Audio is fixed when the camera starts, from the permission state at that moment.
        startFrontCamera(cameraListener, Mode.VIDEO, if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) Audio.ON else Audio.OFF)
        requireView().findViewById<View>(R.id.btnRecord).setOnClickListener { presenter.onRecordClicked() }
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        mPrimaryColorHex = design.primaryColorHex
        tintCameraPermissionLayout(design)
    }

    override fun setTranslation() = translateCameraPermissionLayout()

    private val cameraListener = object : CameraListener() {
        // The presenter is told once recording has actually begun, not merely been requested.
        override fun onVideoRecordingStart() = presenter.onRecordingStarted()

        override fun onVideoTaken(result: VideoResult) = presenter.onVideoTaken(result.file)
    }
}
