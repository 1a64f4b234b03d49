package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * type is "string", "sex", "date", "country" or "boolean".
 */
data class Field(
    @SerializedName("type")
    @Expose
    val type: String,
    @SerializedName("name")
    @Expose
    val name: String,
    @SerializedName("value")
    @Expose
    val value: String
)
