/*
 * Holds the liveness results as multipart request parts, with their signatures and the server
 * list; clean empties all of them.
 */
package com.sdk.getidlib.model.data.cache.runtime

import okhttp3.MultipartBody

class AppLivenessState {
    var servers: List<String>? = null
    var livenessVideo: MultipartBody.Part? = null
    var livenessFullFace: MultipartBody.Part? = null
    var videoLivenessSignature: String? = null
    var fullFaceSignature: String? = null

    fun clean() {
        servers = null
        livenessVideo = null
        livenessFullFace = null
        videoLivenessSignature = null
        fullFaceSignature = null
    }
}
