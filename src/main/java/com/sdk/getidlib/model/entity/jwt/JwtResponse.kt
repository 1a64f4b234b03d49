/*
 * Gson model of the token answer; token is null when the answer has none.
 */
package com.sdk.getidlib.model.entity.jwt

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class JwtResponse(
    @SerializedName("token")
    @Expose
    val token: String? = null
)
