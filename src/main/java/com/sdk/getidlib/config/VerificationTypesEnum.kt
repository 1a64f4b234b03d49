/*
 * The checks a host can ask for through ConfigurationPreset.verificationTypes.
 */
package com.sdk.getidlib.config

/**
 * Sent in the application's metadata as the lowercased name with hyphens, e.g. "face-matching".
 */
enum class VerificationTypesEnum {
    DATA_EXTRACTION,
    FACE_MATCHING,
    LIVENESS,
    WATCHLISTS
}
