/*
 * Implements SetupRepository over the shared AppSetupState. Every read-only property is a getter
 * on that state and every setter writes straight into it, so other repositories built on the same
 * state object see the values at once; PhotoRepositoryImpl, for example, reads them for its selfie
 * metadata. The three network calls go through networkComponent's appService, and only
 * getPermissions adds the tokenManager's jwt. setBaseUrl is the one method that does more than
 * store a value, as it also asks networkComponent to switch address.
 */
package com.sdk.getidlib.model.data.repository.setup

import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.VerificationTypesEnum
import com.sdk.getidlib.model.data.cache.runtime.AppSetupState
import com.sdk.getidlib.model.entity.ea.Extension
import com.sdk.getidlib.model.entity.localization.LocalesResponse
import com.sdk.getidlib.model.entity.localization.LocalizationResponse
import com.sdk.getidlib.model.entity.permisions.Permissions
import java.util.Locale
import retrofit2.Response

class SetupRepositoryImpl(
    private val setupState: AppSetupState,
    private val networkComponent: NetworkComponent
) : SetupRepository {

    override val verificationTypes: List<VerificationTypesEnum>
        get() = setupState.verificationList

    override val extensions: List<Extension>?
        get() = setupState.metadataExtensions

    override val locale: String?
        get() = setupState.locale

    override val sdkVersion: String?
        get() = setupState.sdkVersion

    override val sessionId: String?
        get() = setupState.sessionId

    override val traceId: String?
        get() = setupState.traceId

    override val deviceId: String?
        get() = setupState.deviceId

    override suspend fun getPermissions(): Response<Permissions> =
        networkComponent.appService().getPermissions(networkComponent.tokenManager.jwt)

    override suspend fun getLocales(): Response<LocalesResponse> =
        networkComponent.appService().getLocales()

    override suspend fun getLocalization(locale: String): Response<LocalizationResponse> =
        networkComponent.appService().getTranslations(locale)

    override fun setIds(sessionId: String?, traceId: String?) {
        setupState.sessionId = sessionId
        setupState.traceId = traceId
    }

    override fun setVerificationTypes(verificationTypes: List<VerificationTypesEnum>) {
        // Stored as a copy, so later changes to the caller's list do not reach the state.
        setupState.verificationList = ArrayList(verificationTypes)
    }

    override fun addMetadata(version: String?, locale: Locale?, deviceId: String?) {
        setupState.sdkVersion = version
        // Locale("en", "US") is stored as "en-US"; a null locale stores null.
        setupState.locale = locale?.toLanguageTag()
        setupState.deviceId = deviceId
    }

    override fun setApiKey(apiKey: String) {
        setupState.API_KEY = apiKey
    }

    /**
     * A trailing slash is dropped, as the clients compare the address without it.
     */
    override fun setBaseUrl(url: String) {
        // trimEnd drops every trailing slash, so "host//" is stored as "host". The value is stored
        // before changeBaseUrl, which takes no argument.
        setupState.GET_ID_SDK_DOMAIN = url.trimEnd('/')
        networkComponent.changeBaseUrl()
    }

    override fun setupDesign(design: DesignColorSchema?) {
        setupState.design = design
    }

    override fun addExtensions(extensions: List<Extension>) {
        setupState.metadataExtensions = extensions
    }
}
