/*
 * The screens a host can order through ConfigurationPreset.flowItems.
 */
package com.sdk.getidlib.config

enum class FlowScreens {
    SCREEN_CONSENT,
    SCREEN_SELFIE,
    SCREEN_DOCUMENT,
    SCREEN_FORM,
    SCREEN_LIVENESS,
    SCREEN_THANKS,
    SCREEN_VIDEO_RECORDING
}
