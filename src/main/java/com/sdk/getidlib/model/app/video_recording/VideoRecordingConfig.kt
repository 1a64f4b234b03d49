package com.sdk.getidlib.model.app.video_recording

import android.os.Parcelable

import com.sdk.getidlib.helpers.empty

import kotlinx.android.parcel.Parcelize

/**
 * readableText is shown for the user to read aloud while recording; a null maxDurationSeconds keeps
 * the default length.
 */
@Parcelize
data class VideoRecordingConfig(
    val readableText: String = String.empty,
    val maxDurationSeconds: Int? = null
) : Parcelable
