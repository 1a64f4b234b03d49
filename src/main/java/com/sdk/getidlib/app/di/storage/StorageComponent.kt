/*
 * Owns every piece of state one flow keeps: preferences on disk and one in-memory state object per
 * part of the flow. Repositories receive these exact instances, so clean resets what they all see.
 */
package com.sdk.getidlib.app.di.storage

import android.content.Context
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.cache.runtime.AppConsentState
import com.sdk.getidlib.model.data.cache.runtime.AppDocumentTypeState
import com.sdk.getidlib.model.data.cache.runtime.AppFlowState
import com.sdk.getidlib.model.data.cache.runtime.AppFormState
import com.sdk.getidlib.model.data.cache.runtime.AppLivenessState
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.data.cache.runtime.AppSetupState
import com.sdk.getidlib.model.data.cache.runtime.AppThankYouState
import com.sdk.getidlib.model.data.cache.runtime.AppVideoRecordingState

/**
 * The flow's state: the preferences on disk and one runtime state per part of the flow.
 */
class StorageComponent(context: Context) {
    /**
     * Built from the context passed in, which DI gives as the application context.
     */
    val preferences = AppPreferences(context)
    val setupState = AppSetupState()
    val appConsentState = AppConsentState()
    val appDocumentTypeState = AppDocumentTypeState()
    val appFlowState = AppFlowState()
    val appFormState = AppFormState()
    val appLivenessState = AppLivenessState()
    /**
     * A single instance shared by the photo, document type and video recording repositories.
     */
    val appPhotoState = AppPhotoState()
    val appThankYouState = AppThankYouState()
    val appVideoRecordingState = AppVideoRecordingState()

    /**
     * Resets the runtime states; the preferences stay.
     */
    fun clean() {
        // Setup state is reset through setDefault, the others through clean.
        setupState.setDefault()
        appConsentState.clean()
        appDocumentTypeState.clean()
        appFlowState.clean()
        appFormState.clean()
        appLivenessState.clean()
        appPhotoState.clean()
        appThankYouState.clean()
        appVideoRecordingState.clean()
    }
}
