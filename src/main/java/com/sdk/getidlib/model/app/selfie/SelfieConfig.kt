package com.sdk.getidlib.model.app.selfie

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * videoDurationSeconds is the length the selfie video is trimmed to.
 */
@Parcelize
data class SelfieConfig(
    val isShowGuideline: Boolean = true,
    val videoDurationSeconds: Int = 3
) : Parcelable
