/*
 * Drives the selfie capture screen. A capture click asks the view for a picture, and the bitmap is
 * saved to a file and sent through the repository for a face check. Only a successful check that
 * finds a face stores the file and shows the preview. The imageSelfie field holds the current
 * bitmap across these steps and is restored from the repository when the presenter is created.
 * Retake clears the stored picture and video, while use-photo hides the preview and continues
 * through onClickAgree.
 */
package com.sdk.getidlib.presentation.features.selfie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.app.utils.TrimVideoListener
import com.sdk.getidlib.app.utils.VideoTrimUtils
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode
import java.io.File
import kotlinx.coroutines.Job

class SelfiePresenter(
    private val repository: PhotoRepository
) : BasePresenterImpl<SelfieContract.View>(),
    SelfieContract.Presenter {

    companion object {
        private val TAG = SelfiePresenter::class.java.simpleName
        /**
         * 1000 * 20 = 20000 ms, passed with 0 to startCoroutineTimer in startRecordJob.
         */
        private const val MAX_VIDEO_DURATION_MS: Long = 1000 * 20
    }

    override lateinit var view: SelfieContract.View
    override var flowScreen: String? = Screens.Selfie.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "selfie"

    /**
     * Current selfie bitmap. It is set while a picture is held or awaiting its face check, and
     * onVideoTaken does nothing while it is null.
     */
    private var imageSelfie: Bitmap? = null
    private var selfieVideoDurationSec: Int = AppPhotoState.DEFAULT_SELFIE_VIDEO_DURATION
    /**
     * Timer that restarts video recording. It is cancelled in onPause and checked before another
     * one starts.
     */
    private var timerVideoDurationJob: Job? = null

    init {
        // Restores a previously accepted selfie from its saved path so onStart can show the
        // preview again.
        repository.selfieMediaPic?.let { imageSelfie = BitmapFactory.decodeFile(it.path) }
    }

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        changeToolbarTitle()
        setDesignColorSchema()
        imageSelfie?.let { showPreview(it) }
        // Replaces the default on every start. The value is the trim length passed to
        // VideoTrimUtils.
        selfieVideoDurationSec = repository.getSelfieVideoDuration()
    }

    override fun onPause() {
        // A cancelled job is no longer active, so startRecordJob can create a new one after the
        // pause.
        timerVideoDurationJob?.cancel()
    }

    override fun onCameraOpened() {
        checkIsNeedToRecordVideo()
    }

    override fun onPictureTaken(image: Bitmap?, context: Context) {
        // A null capture is ignored, and nothing is saved or checked.
        if (image == null) return
        saveImage(image, context)
    }

    override fun onVideoTaken(file: File) {
        if (imageSelfie == null) return
        // Trims the file to the length from repository.getSelfieVideoDuration. Results arrive
        // through the listener built by getTrimVideoListener.
        VideoTrimUtils(view.viewContext!!, selfieVideoDurationSec, file, getTrimVideoListener())
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    override fun onCaptureClicked() {
        // Loading is shown before the shot, and saveImage hides it once the face check answers.
        view.showLoading()
        view.takePicture()
        view.blink()
    }

    override fun onRetakeClicked() {
        // Clears both picture and video in the repository so a new capture is never paired with an
        // old clip.
        cleanPreviouslyTakenImage()
        view.changePreviewVisibility(false)
        checkIsNeedToRecordVideo()
    }

    override fun onUsePhotoClicked() {
        view.changePreviewVisibility(false)
        onClickAgree()
    }

    private fun changeToolbarTitle() {
        view.changeTitleToolbar(Localization.dictionary.selfie_shared_header)
    }

    private fun checkIsNeedToRecordVideo() {
//  turned off
        if (isNeedToRecordVideo()) {
            startRecordJob()
        }
    }

    private fun startRecordJob() {
        // A null or finished job falls through to the else branch. An active job is left running
        // and only logged.
        if (timerVideoDurationJob?.isActive == true) {
            Log.d(TAG, "timerVideoDurationJob isActive")
        } else {
            timerVideoDurationJob = startCoroutineTimer(0, MAX_VIDEO_DURATION_MS, {
                // Each firing ends the current clip before starting a new recording.
                view.stopVideo()
                view.takeVideo()
            })
        }
    }

    private fun isNeedToRecordVideo(): Boolean {
        // Always false, so checkIsNeedToRecordVideo never starts the timer.
        return false
    }

    private fun saveImage(image: Bitmap, context: Context) {
        // Held while the face check runs, so onVideoTaken can proceed; a failed check drops it.
        imageSelfie = image
        // Writes the bitmap into filesDir plus "/selfie", the lower-cased PhotoEnum.SELFIE name.
        // This file is what checkSelfie receives and what the repository keeps.
        val imageFile = FileEncodeUtils().getImageFile(
            saveDir = context.filesDir.absolutePath + "/" + PhotoEnum.SELFIE.name.toLowerCase(),
            image = image
        )
        handleRequest(false, { repository.checkSelfie(imageFile) }) {
            view.showLoading()
            // A null response or any code outside 200..299, for example 400, drops the held bitmap
            // without a message. Only a 2xx response with found true keeps it.
            if (it?.responseCode in 200..299) {
                if (it?.found!!) {
                    repository.onUpdateSelfieMediaPic(imageFile)
                    showPreview(imageSelfie!!)
                } else {
                    imageSelfie = null
                    view.showToast(Localization.dictionary.selfie_badPhoto_noFace)
                }
            } else imageSelfie = null
            // Runs for every outcome, so capture is enabled again and loading is hidden.
            view.captureButtonAvailable()
            view.hideLoading()
        }
    }

    private fun showPreview(image: Bitmap) {
        view.changePreviewVisibility(true)
        view.showPreviewPicture(image)
        view.hideLoading()
    }

    private fun cleanPreviouslyTakenImage() {
        imageSelfie = null
        repository.onUpdateSelfieMediaPic(null)
        repository.onUpdateSelfieMediaVideo(null)
    }

    private fun getTrimVideoListener(): TrimVideoListener {
        return object : TrimVideoListener {
            override fun onProgress(progress: Double) {
                Log.d(TAG, "onProgress = $progress")
            }

            /**
             * A finished trim and a clip that needs no trimming both go through onTrimVideo.
             * Cancel and failure only log, so no video is stored.
             */
            override fun onCompleted(file: File) {
                Log.d(TAG, "onCompleted")
                onTrimVideo(file)
            }

            override fun onNoNeedToTrimVideo(file: File) {
                Log.d(TAG, "onNoNeedToTrimVideo")
                onTrimVideo(file)
            }

            override fun onCanceled() {
                Log.d(TAG, "onCanceled")
            }

            override fun onFailed(exception: Exception?) {
                Log.e(TAG, "onFailed()", exception)
            }
        }
    }

    private fun onTrimVideo(file: File?) {
        // Stores the clip as the selfie video and shows the held picture again, if there is one.
        repository.onUpdateSelfieMediaVideo(file)
        imageSelfie?.let { showPreview(it) }
        Log.d(TAG, "onTrimedVideo")
    }

}
