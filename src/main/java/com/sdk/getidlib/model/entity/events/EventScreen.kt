/*
 * Parcelable pair of optional step and stepPhase strings, which Gson maps under JSON keys of the
 * same names.
 */
package com.sdk.getidlib.model.entity.events

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parceling code from the constructor properties.
 */
@Parcelize
data class EventScreen(
    @SerializedName("step")
    @Expose
    var step: String? = null,
    @SerializedName("stepPhase")
    @Expose
    var stepPhase: String? = null,
    ): Parcelable
