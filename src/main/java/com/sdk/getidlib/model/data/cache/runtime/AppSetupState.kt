/*
 * Holds the SDK's mutable runtime configuration: backend domain, API key, design, locale, device
 * and session identifiers, and the chosen verification types. The private helpers supply each
 * default, and setDefault reapplies them together with clearing session, trace and verifications.
 * Locale, platform, sdkVersion, deviceId and metadataExtensions survive setDefault.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.VerificationTypesEnum
import com.sdk.getidlib.model.entity.ea.Extension

class AppSetupState {
    /**
     * RetrofitFactory reads this as the base URL for every client it builds.
     */
    var GET_ID_SDK_DOMAIN: String = setDefaultDomain()
    var API_KEY: String = setupDefaultApiKey()
    var design: DesignColorSchema? = setupDefaultDesign()
    var locale: String? = null
    var platform: String = "android"
    var sdkVersion: String? = null
    var deviceId: String? = null
    var metadataExtensions: List<Extension>? = null
    var verificationList = ArrayList<VerificationTypesEnum>()
    var sessionId: String? = null
    var traceId: String? = null

    fun setDefault() {
        GET_ID_SDK_DOMAIN = setDefaultDomain()
        API_KEY = setupDefaultApiKey()
        design = setupDefaultDesign()
        sessionId = null
        traceId = null
        // Assigns a new list instead of clearing, so a reference taken earlier keeps its old
        // entries.
        verificationList = ArrayList()
    }

    private fun setDefaultDomain(): String = "https://sandbox.example"

    private fun setupDefaultApiKey(): String = "YOUR_API_KEY"

    private fun setupDefaultDesign(): DesignColorSchema? = null

}
