package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The "data" part of the verify-data request.
 */
data class EnvelopedAppRequest(
    @SerializedName("jwt")
    @Expose
    val jwt: String?,
    @SerializedName("userData")
    @Expose
    val userData: UserData
)
