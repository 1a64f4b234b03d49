/*
 * Declares the SDK's HTTP endpoints as a Retrofit interface of suspend methods, called from
 * coroutines. Each returns a Retrofit Response, so a non-success status comes back as a value the
 * caller must check.
 */
package com.sdk.getidlib.model.data.service

import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.model.entity.ea.VerifyDataResponse
import com.sdk.getidlib.model.entity.localization.LocalesResponse
import com.sdk.getidlib.model.entity.localization.LocalizationResponse
import com.sdk.getidlib.model.entity.permisions.Permissions
import com.sdk.getidlib.model.entity.selfie.SelfieData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AppService {

    /**
     * The token is sent as a form-encoded field, and Retrofit leaves a null jwt out of the body.
     */
    @FormUrlEncoded
    @POST(value = "/sdk/v1/configuration")
    suspend fun getPermissions(
        @Field("jwt") jwt: String?
    ): Response<Permissions>

    /**
     * Returns the raw body without decoding it, so the caller parses it.
     */
    @GET(value = "/sdk/v1/supported-documents")
    suspend fun getSupportedDocuments(): Response<ResponseBody>

    /**
     * The parts have no name in their annotation, so each MultipartBody.Part must carry its own
     * form-data name. Retrofit omits a null side.
     */
    @Multipart
    @POST(value = "/sdk/v1/document")
    suspend fun sendDocumentPhoto(
        @Part front: MultipartBody.Part?,
        @Part back: MultipartBody.Part?
    ): Response<DocumentData>

    /**
     * Sends the data part plus whichever media parts are non-null. Each element of additionalFiles
     * becomes a separate part.
     */
    @Multipart
    @POST(value = "/sdk/v1/verify-data")
    suspend fun sendEA(
        @Part("data") data: RequestBody,
        @Part front: MultipartBody.Part?,
        @Part back: MultipartBody.Part?,
        @Part selfie: MultipartBody.Part?,
        @Part nfcPhoto: MultipartBody.Part?,
        @Part selfieVideo: MultipartBody.Part?,
        @Part livenessVideo: MultipartBody.Part?,
        @Part livenessFullFace: MultipartBody.Part?,
        @Part additionalFiles: List<MultipartBody.Part>?
    ): Response<VerifyDataResponse>

    /**
     * The metadata part travels alongside the optional selfie image.
     */
    @Multipart
    @POST(value = "/sdk/v1/selfie")
    suspend fun checkSelfie(
        @Part("metadata") metadata: RequestBody,
        @Part selfie: MultipartBody.Part?
    ): Response<SelfieData>

    @GET(value = "/sdk/v1/translations")
    suspend fun getTranslations(@Query("locale") locale: String): Response<LocalizationResponse>

    @GET(value = "/sdk/v1/locales")
    suspend fun getLocales(): Response<LocalesResponse>
}
