/*
 * Parcelable holder for one optional event string, with code generated by Parcelize.
 */
package com.sdk.getidlib.model.entity.events

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class EventCommon(
    var event: String? = null,
) : Parcelable
