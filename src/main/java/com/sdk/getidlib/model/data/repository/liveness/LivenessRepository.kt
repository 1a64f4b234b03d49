/*
 * Contract for a liveness session. The configuration and servers are set first, and init opens the
 * session. Frames and task requests go out while a detect listener receives the results. The
 * getters return the captured video and full-face parts with their signatures.
 */
package com.sdk.getidlib.model.data.repository.liveness

import com.sdk.getidlib.model.app.liveness.LivenessConfig
import com.sdk.getidlib.presentation.features.liveness.DetectListener
import com.sdk.getidlib.presentation.features.liveness.EventsListener
import okhttp3.MultipartBody

interface LivenessRepository {

    fun configLivenessState(config: LivenessConfig)

    fun init(listener: EventsListener)

    fun dispose()

    fun setLivenessServers(servers: List<String>?)

    fun getLivenessServers(): String

    fun startDetecting()

    fun setupDetectListener(listener: DetectListener)

    fun sendFrame(data: ByteArray)

    fun giveTask()

    fun getLivenessVideo(): MultipartBody.Part?

    fun getLivenessFullFace(): MultipartBody.Part?

    fun getLivenessFullFaceSignature(): String?

    fun getLivenessVideoSignature(): String?
}
