package com.sdk.getidlib.model.app.thank_you

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Null or empty texts are replaced with the string-resource defaults when the flow starts.
 */
@Parcelize
data class ThankYouConfig(
    var title: String? = null,
    var detailsText: String? = null,
    var buttonTitle: String? = null
) : Parcelable
