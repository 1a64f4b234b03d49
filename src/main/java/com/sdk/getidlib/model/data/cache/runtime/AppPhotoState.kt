/*
 * Holds the session's captured media files and the selfie capture settings.
 */
package com.sdk.getidlib.model.data.cache.runtime

import java.io.File

class AppPhotoState {
    var frontDocumentMedia: File? = null
    var backDocumentMedia: File? = null
    var selfieMediaPic: File? = null
    var selfieMediaVideo: File? = null
    /**
     * From the server's configuration: whether video may be recorded, and its limit in seconds.
     */
    var videoPermission: Boolean? = null
    var videoDurationPermission: Int? = null
    var isShowGuideline: Boolean = true
    /**
     * The length in seconds the selfie video is trimmed to.
     */
    var selfieVideoDuration: Int = DEFAULT_SELFIE_VIDEO_DURATION

    fun clean() {
        frontDocumentMedia = null
        backDocumentMedia = null
        selfieMediaPic = null
        selfieMediaVideo = null
        videoPermission = null
        videoDurationPermission = null
        // Resets to true, the declared default, not to false.
        isShowGuideline = true
        selfieVideoDuration = DEFAULT_SELFIE_VIDEO_DURATION
    }

    companion object {
        /**
         * This is also SelfieConfig's default, so a host config and a fresh state agree on 3
         * seconds.
         */
        const val DEFAULT_SELFIE_VIDEO_DURATION = 3
    }
}
