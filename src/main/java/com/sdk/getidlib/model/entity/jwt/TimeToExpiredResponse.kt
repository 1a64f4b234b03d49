package com.sdk.getidlib.model.entity.jwt

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * expiresIn is in seconds.
 */
data class TimeToExpiredResponse(
    @SerializedName("expiresIn")
    @Expose
    val expiresIn: Int? = null
)
