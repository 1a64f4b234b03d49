/*
 * Declares the video step's state: the recorded file, the text to read, and the allowed length,
 * which is configured first and then capped.
 */
package com.sdk.getidlib.model.data.repository.video_recording

import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import java.io.File

/**
 * The video recorded while the user reads a text aloud, and how long it may be.
 */
interface VideoRecordingRepository {
    var video: File?
    val readableText: String

    /**
     * The configured length in seconds; in milliseconds once setVideoSecondsDuration has run.
     */
    val videoSecondsDuration: Int

    /**
     * Must run before setVideoSecondsDuration, whose single change applies to the value set here.
     */
    fun configVideoRecordingParams(config: VideoRecordingConfig)

    /**
     * Caps the length by the server's maxVideoDuration and turns it into milliseconds. Only the
     * first call after configVideoRecordingParams changes it.
     */
    fun setVideoSecondsDuration()
}
