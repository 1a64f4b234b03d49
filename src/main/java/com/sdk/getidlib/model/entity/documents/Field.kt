package com.sdk.getidlib.model.entity.documents

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One extracted value, e.g. category "Last name" with content "DOE".
 */
data class Field(
    @SerializedName("category")
    @Expose
    val category: String? = null,
    @SerializedName("content")
    @Expose
    val content: String? = null
)
