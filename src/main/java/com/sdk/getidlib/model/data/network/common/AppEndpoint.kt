/*
 * Holds the relative paths of the SDK's backend requests, each built by putting a shared version
 * segment in front of a resource name, so every endpoint changes together when that segment
 * changes.
 */
package com.sdk.getidlib.model.data.network.common

object AppEndpoint {
    private const val SDK_VERSION: String = "/sdk/v1"
    const val TOKEN: String = "$SDK_VERSION/token"
    const val VERIFY_JWT: String = "$SDK_VERSION/configuration"
    const val EVENT: String = "$SDK_VERSION/event"
    const val DOCUMENT: String = "$SDK_VERSION/document"
    const val SELFIE: String = "$SDK_VERSION/selfie"
    const val SUPPORTED_DOCUMENTS: String = "$SDK_VERSION/supported-documents"
    /**
     * Resolves to the same path as VERIFY_JWT, so both constants reach the configuration resource.
     */
    const val PERMISSIONS: String = "$SDK_VERSION/configuration"
    const val VERIFY_DATA: String = "$SDK_VERSION/verify-data"
    const val TRANSLATIONS: String = "$SDK_VERSION/translations"
    const val LOCALES: String = "$SDK_VERSION/locales"
}
