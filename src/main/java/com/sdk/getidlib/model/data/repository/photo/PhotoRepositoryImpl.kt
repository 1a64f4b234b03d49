/*
 * Keeps the captured document sides, the selfie files, the video permission values and the selfie
 * settings in the shared AppPhotoState, and sends a selfie to the server for a face check. Every
 * property and update method is a plain read or write of photoState. So what one screen stores
 * here is what later screens and other repositories reading the same state object see;
 * VideoRecordingRepositoryImpl, for one, reads videoDurationPermission from it. checkSelfie is the
 * only network call. It also reads the session ids and metadata from AppSetupState, so setIds and
 * addMetadata on the setup side must run first for those values to be filled.
 */
package com.sdk.getidlib.model.data.repository.photo

import com.google.gson.Gson
import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.data.cache.runtime.AppSetupState
import com.sdk.getidlib.model.entity.selfie.SelfieData
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class PhotoRepositoryImpl(
    private val photoState: AppPhotoState,
    private val setupState: AppSetupState,
    private val networkComponent: NetworkComponent
) : PhotoRepository {

    override fun getFrontDocumentMedia(): File? = photoState.frontDocumentMedia

    override fun getBackDocumentMedia(): File? = photoState.backDocumentMedia

    override val selfieMediaPic: File?
        get() = photoState.selfieMediaPic

    override var videoPermission: Boolean?
        get() = photoState.videoPermission
        set(value) {
            photoState.videoPermission = value
        }

    override var videoDurationPermission: Int?
        get() = photoState.videoDurationPermission
        set(value) {
            photoState.videoDurationPermission = value
        }

    override val isShowGuideline: Boolean
        get() = photoState.isShowGuideline

    /**
     * Overwrites both settings on every call, so isShowGuideline and getSelfieVideoDuration return
     * what the last config carried.
     */
    override fun configSelfieParams(config: SelfieConfig) {
        photoState.isShowGuideline = config.isShowGuideline
        photoState.selfieVideoDuration = config.videoDurationSeconds
    }

    /**
     * Passing null clears the stored side, and getFrontDocumentMedia returns null afterwards.
     */
    override fun onUpdateFrontDocumentMedia(file: File?) {
        photoState.frontDocumentMedia = file
    }

    override fun onUpdateBackDocumentMedia(file: File?) {
        photoState.backDocumentMedia = file
    }

    override fun onUpdateSelfieMediaPic(file: File?) {
        photoState.selfieMediaPic = file
    }

    override fun onUpdateSelfieMediaVideo(file: File?) {
        photoState.selfieMediaVideo = file
    }

    override fun getSelfieVideoDuration(): Int = photoState.selfieVideoDuration

    /**
     * Sends the picture as the "selfie" part, with the session's ids in the "metadata" part.
     */
    override suspend fun checkSelfie(file: File): Response<SelfieData> {
        // The five setup values are read at the moment of the call and serialized by Gson as one
        // JSON object.
        val metadata = Gson().toJson(
            mapOf(
                "platform" to setupState.platform,
                "sdkVersion" to setupState.sdkVersion,
                "locale" to setupState.locale,
                "sessionId" to setupState.sessionId,
                "traceId" to setupState.traceId
            )
        ).toRequestBody("application/json".toMediaTypeOrNull())
        // The form field name comes from the enum constant, SELFIE lowercased to "selfie". The
        // file name is the fixed "blob", and the image/jpeg body is read from the file.
        val selfie = MultipartBody.Part.createFormData(
            PhotoEnum.SELFIE.name.lowercase(),
            "blob",
            file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        )
        return networkComponent.appService().checkSelfie(metadata, selfie)
    }
}
