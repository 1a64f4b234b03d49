package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.helpers.empty
import java.io.File
import kotlin.math.min

class AppVideoRecordingState {
    var videoSecondsDuration: Int = defaultSelfieVideoSecondsDuration()
    var readableText: String = String.empty
    var video: File? = defaultMedia()

    fun clean() {
        videoSecondsDuration = defaultSelfieVideoSecondsDuration()
        video = defaultMedia()
        readableText = String.empty
    }

    /** receive video duration seconds value
     * changes to milliseconds after receive */
    fun setVideoSecondsDuration(maxVideoDuration: Int?) {
        // A null argument leaves the stored value unchanged. Otherwise the smaller limit wins, in
        // milliseconds: default 10 and argument 5 give min(5000, 10000) = 5000.
        maxVideoDuration?.let {
            videoSecondsDuration =
                min(it * 1000, videoSecondsDuration * 1000)
        }

    }
    private fun defaultSelfieVideoSecondsDuration() = 10
    private fun defaultMedia(): File? = null
}
