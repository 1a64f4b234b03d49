/*
 * Parcelable document entry. The composition and name fields are annotated JSON keys, while title
 * and isActive have no annotations and default to empty and false.
 */
package com.sdk.getidlib.model.entity.countries

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Document(
    var title: String = "",
    @SerializedName("composition")
    @Expose
    var composition: String? = null,
    var isActive: Boolean = false,
    @SerializedName("name")
    @Expose
    var name: String? = null
) :
    Parcelable
