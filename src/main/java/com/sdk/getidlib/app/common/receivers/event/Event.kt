package com.sdk.getidlib.app.common.receivers.event

import android.os.Parcelable
import com.sdk.getidlib.model.entity.events.EventCommon
import com.sdk.getidlib.model.entity.events.EventScreen
import kotlinx.android.parcel.Parcelize

/**
 * What the host's BroadcastReceiverListener receives: a common event (such as "on-stop") or a
 * screen event.
 */
@Parcelize
data class Event(
    val eventType: EventType,
    val eventCommon: EventCommon? = null,
    val eventScreen: EventScreen? = null,
) : Parcelable
