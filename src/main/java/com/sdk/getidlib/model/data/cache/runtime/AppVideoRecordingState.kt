package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.helpers.empty
import java.io.File
import kotlin.math.min

class AppVideoRecordingState {
    var videoSecondsDuration: Int = defaultSelfieVideoSecondsDuration()
    var readableText: String = String.empty
    var video: File? = defaultMedia()
    private var isInMillis = false

    fun clean() {
        videoSecondsDuration = defaultSelfieVideoSecondsDuration()
        isInMillis = false
        video = defaultMedia()
        readableText = String.empty
    }

    /** receive video duration seconds value
     * changes to milliseconds after receive */
    fun setVideoSecondsDuration(maxVideoDuration: Int?) {
        // The smaller limit wins, in milliseconds: default 10 and argument 5 give
        // min(5000, 10000) = 5000. A null argument keeps the stored limit; only the first call
        // after clean converts.
        if (isInMillis) return
        videoSecondsDuration =
            min((maxVideoDuration ?: videoSecondsDuration) * 1000, videoSecondsDuration * 1000)
        isInMillis = true

    }
    private fun defaultSelfieVideoSecondsDuration() = 10
    private fun defaultMedia(): File? = null
}
