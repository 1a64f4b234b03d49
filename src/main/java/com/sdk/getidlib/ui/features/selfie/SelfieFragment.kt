/*
 * Drives the front-camera selfie step: the camera starts only after permission is granted, the
 * capture button triggers a snapshot, and the decoded bitmap goes to the presenter. The presenter
 * answers through the view methods: it shows the preview, re-enables capture, or asks for a video
 * snapshot and a blink animation. One listener instance is handed to the camera when it starts and
 * removed when the view is destroyed.
 */
package com.sdk.getidlib.ui.features.selfie

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Mode
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.selfie.SelfieContract
import com.sdk.getidlib.ui.common.checkCameraPermission
import com.sdk.getidlib.ui.common.showCameraPermissionLayout
import com.sdk.getidlib.ui.common.startAppSettings
import com.sdk.getidlib.ui.common.startFrontCamera
import com.sdk.getidlib.ui.common.tintCameraPermissionLayout
import com.sdk.getidlib.ui.common.translateCameraPermissionLayout
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.ui.view.blink.BlinkView
import java.io.File

/**
 * Takes the selfie with the front camera, shows it once the server found a face on it, and lets
 * the user retake or use it.
 */
class SelfieFragment : BaseFragment<SelfieContract.Presenter>(),
    SelfieContract.View,
    PermissionRequestFragment.Listener {

    override val layoutRes: Int = R.layout.fragment_selfie

    /**
     * The presenter is built on first access, and the !! throws if the SDK's dependency container
     * is not set.
     */
    override val presenter: SelfieContract.Presenter by lazy { GetIDFactory.di!!.presentation.selfie() }

    /**
     * The camera is looked up on each read, so it works only while the view exists.
     */
    private val camera: CameraView
        get() = requireView().findViewById(R.id.camera)

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.view = this
        presenter.onStart()
    }

    override fun onStart() {
        super.onStart()
        // Permission is checked on every start, including when the user comes back from app
        // settings.
        checkCameraPermission()
    }

    override fun onDestroyView() {
        // The listener is removed while the view and camera can still be reached through
        // requireView.
        camera.removeCameraListener(cameraListener)
        super.onDestroyView()
    }

    /**
     * This is the only path to initCamera, so the buttons get their click handlers only once the
     * camera permission is granted.
     */
    override fun permissionGranted(permissionName: String) = initCamera()

    override fun permissionDenied(messageDenied: String?) = presenter.permissionDenied()

    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) =
        showCameraPermissionLayout(visibility) { presenter.onClickToGoSettings() }

    override fun changePreviewVisibility(visibility: Boolean) {
        // Use Photo is disabled by its click, so each preview is used once.
        requireView().findViewById<View>(R.id.tvUsePhoto).isEnabled = true
        requireView().findViewById<View>(R.id.clPhotoPreview).setVisibility(visibility, true)
    }

    override fun openAppSettings() = startAppSettings()

    /**
     * The capture button stays disabled until the presenter has the server's answer.
     */
    override fun takePicture() {
        // Capture is disabled before the snapshot, so a second tap cannot start another capture.
        requireView().findViewById<View>(R.id.btnCapture).isEnabled = false
        camera.takePictureSnapshot()
    }

    /**
     * The video always uses the same file name under filesDir.
     */
    override fun takeVideo() = camera.takeVideoSnapshot(File(requireContext().filesDir, VIDEO_FILE_NAME))

    override fun stopVideo() {
        // Only a recording in progress is stopped; otherwise nothing happens.
        if (camera.isTakingVideo) camera.stopVideo()
    }

    override fun blink() = requireView().findViewById<BlinkView>(R.id.blinkView).blink()

    override fun showPreviewPicture(image: Bitmap) =
        requireView().findViewById<ImageView>(R.id.ivPreview).setImageBitmap(image)

    override fun captureButtonAvailable() {
        requireView().findViewById<View>(R.id.btnCapture).isEnabled = true
    }

    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)
        // The camera starts in picture mode with audio off, so video snapshots here carry no
        // sound.
        startFrontCamera(cameraListener, Mode.PICTURE, Audio.OFF)
        requireView().findViewById<View>(R.id.btnCapture).setOnClickListener { presenter.onCaptureClicked() }
        requireView().findViewById<View>(R.id.tvRetake).setOnClickListener { presenter.onRetakeClicked() }
        requireView().findViewById<View>(R.id.tvUsePhoto).setOnClickListener {
            it.isEnabled = false
            presenter.onUsePhotoClicked()
        }
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        mPrimaryColorHex = design.primaryColorHex
        // The Use Photo button is tinted with the primary colour when one is given.
        mPrimaryColorHex?.let {
            requireView().findViewById<View>(R.id.tvUsePhoto).background?.setTint(Color.parseColor(it))
        }
        tintCameraPermissionLayout(design)
    }

    override fun setTranslation() {
        requireView().findViewById<TextView>(R.id.tvRetake).text = Localization.dictionary.global_shared_retake
        requireView().findViewById<TextView>(R.id.tvUsePhoto).text = Localization.dictionary.global_shared_usePhoto_mobile
        translateCameraPermissionLayout()
    }

    /**
     * The listener is created with the fragment, so the instance passed to startFrontCamera is the
     * same one removed in onDestroyView.
     */
    private val cameraListener = object : CameraListener() {
        // The presenter learns when the camera is ready.
        override fun onCameraOpened(options: CameraOptions) = presenter.onCameraOpened()

        /**
         * The bitmap is decoded off the main thread and handed over on it.
         */
        override fun onPictureTaken(result: PictureResult) {
            result.toBitmap(object : BitmapCallback {
                override fun onBitmapReady(bitmap: Bitmap?) {
                    // A detached fragment has no context, so a bitmap that arrives late is
                    // dropped.
                    val host = context ?: return
                    // A null bitmap means decoding failed: loading is hidden and capture is
                    // enabled again, and the presenter is not called.
                    if (bitmap != null) {
                        presenter.onPictureTaken(bitmap, host)
                    } else {
                        hideLoading()
                        captureButtonAvailable()
                    }
                }
            })
        }

        // The video snapshot's file is passed on to the presenter.
        override fun onVideoTaken(result: VideoResult) = presenter.onVideoTaken(result.file)
    }

    private companion object {
        const val VIDEO_FILE_NAME = "selfie_video.mp4"
    }
}
