package com.sdk.getidlib.model.app.selfie

import android.os.Parcelable

import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState

import kotlinx.android.parcel.Parcelize

/**
 * videoDurationSeconds is the length the selfie video is trimmed to.
 */
@Parcelize
data class SelfieConfig(
    val isShowGuideline: Boolean = true,
    val videoDurationSeconds: Int = AppPhotoState.DEFAULT_SELFIE_VIDEO_DURATION
) : Parcelable
