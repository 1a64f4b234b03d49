package com.sdk.getidlib.config

import android.os.Parcelable

import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig

import kotlinx.android.parcel.Parcelize

/**
 * What the host passes to GetIDFactory.setup. A null part takes its defaults when the flow starts;
 * null flowItems give the default flow.
 */
@Parcelize
data class ConfigurationPreset(
    val design: DesignColorSchema? = null,
    var formConfig: FormConfig? = null,
    var selfieConfig: SelfieConfig? = null,
    var videoRecordingConfig: VideoRecordingConfig? = null,
    var countryDocumentConfig: CountryDocumentConfig? = null,
    var thankYouConfig: ThankYouConfig? = null,
    var flowItems: List<FlowScreens>? = null,
    val verificationTypes: List<VerificationTypesEnum>? = null,
    val metadata: Map<String, String>? = null
) : Parcelable
