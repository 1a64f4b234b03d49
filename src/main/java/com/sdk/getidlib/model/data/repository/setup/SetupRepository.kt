/*
 * Declares what the rest of the SDK reads about the session and the calls that fill it. The
 * setters store host input and server answers, and the three suspend calls fetch the
 * configuration, the list of locales and one locale's translations.
 */
package com.sdk.getidlib.model.data.repository.setup

import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.VerificationTypesEnum
import com.sdk.getidlib.model.entity.ea.Extension
import com.sdk.getidlib.model.entity.localization.LocalesResponse
import com.sdk.getidlib.model.entity.localization.LocalizationResponse
import com.sdk.getidlib.model.entity.permisions.Permissions
import java.util.Locale
import retrofit2.Response

/**
 * The session's setup: server address, configuration from the server, translations, and the
 * metadata sent with the application.
 */
interface SetupRepository {
    val verificationTypes: List<VerificationTypesEnum>
    val extensions: List<Extension>?
    val locale: String?
    val sdkVersion: String?
    val sessionId: String?
    val traceId: String?
    val deviceId: String?

    suspend fun getPermissions(): Response<Permissions>

    suspend fun getLocales(): Response<LocalesResponse>

    suspend fun getLocalization(locale: String): Response<LocalizationResponse>

    /**
     * Both ids are written together, so a null in either argument clears that id.
     */
    fun setIds(sessionId: String?, traceId: String?)

    fun setVerificationTypes(verificationTypes: List<VerificationTypesEnum>)

    /**
     * The locale is kept as its language tag, which is why locale reads back as a String.
     */
    fun addMetadata(version: String?, locale: Locale?, deviceId: String?)

    fun setApiKey(apiKey: String)

    fun setBaseUrl(url: String)

    fun setupDesign(design: DesignColorSchema?)

    fun addExtensions(extensions: List<Extension>)
}
