/*
 * Declares the store for captured media. Update methods take a file or null, and getters read the
 * document sides and the selfie picture back. The selfie video can be stored but not read through
 * this interface.
 */
package com.sdk.getidlib.model.data.repository.photo

import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.entity.selfie.SelfieData
import java.io.File
import retrofit2.Response

/**
 * The document sides and the selfie taken in the flow, and the selfie settings.
 */
interface PhotoRepository {
    fun getFrontDocumentMedia(): File?

    fun getBackDocumentMedia(): File?

    val selfieMediaPic: File?

    /**
     * From the server's configuration: whether video may be recorded, and its limit in seconds.
     */
    var videoPermission: Boolean?
    var videoDurationPermission: Int?

    val isShowGuideline: Boolean

    /**
     * Applies the host's SelfieConfig, with its guideline flag and video length.
     */
    fun configSelfieParams(config: SelfieConfig)

    fun onUpdateFrontDocumentMedia(file: File?)

    fun onUpdateBackDocumentMedia(file: File?)

    fun onUpdateSelfieMediaPic(file: File?)

    fun onUpdateSelfieMediaVideo(file: File?)

    /**
     * The length in seconds the selfie video is trimmed to.
     */
    fun getSelfieVideoDuration(): Int

    /**
     * Asks the server whether the selfie shows a face.
     */
    suspend fun checkSelfie(file: File): Response<SelfieData>
}
