package com.sdk.getidlib.model.app.document

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * A document a country accepts: documentName as the server names it (e.g. "passport") and its
 * composition (e.g. "single", "front-back").
 */
@Parcelize
data class AcceptableDocument(
    val composition: String? = null,
    val documentName: String? = null
) : Parcelable
