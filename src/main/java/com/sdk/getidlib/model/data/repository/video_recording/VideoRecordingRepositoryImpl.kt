/*
 * Backs the video step with AppVideoRecordingState and takes the length cap from AppPhotoState,
 * where the photo repository stores videoDurationPermission.
 */
package com.sdk.getidlib.model.data.repository.video_recording

import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.data.cache.runtime.AppVideoRecordingState
import java.io.File

class VideoRecordingRepositoryImpl(
    private val videoRecordingState: AppVideoRecordingState,
    private val photoState: AppPhotoState
) : VideoRecordingRepository {

    override var video: File?
        get() = videoRecordingState.video
        set(value) {
            videoRecordingState.video = value
        }

    override val readableText: String
        get() = videoRecordingState.readableText

    override val videoSecondsDuration: Int
        get() = videoRecordingState.videoSecondsDuration

    override fun configVideoRecordingParams(config: VideoRecordingConfig) {
        // clean runs first so that the values written below are not wiped by it.
        videoRecordingState.clean()
        videoRecordingState.readableText = config.readableText
        // With no maxDurationSeconds, the length is left as clean() set it.
        config.maxDurationSeconds?.let { videoRecordingState.videoSecondsDuration = it }
    }

    override fun setVideoSecondsDuration() {
        // A null permission is handed on as is, and AppVideoRecordingState applies it.
        videoRecordingState.setVideoSecondsDuration(photoState.videoDurationPermission)
    }
}
