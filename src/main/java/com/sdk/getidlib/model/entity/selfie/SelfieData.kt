package com.sdk.getidlib.model.entity.selfie

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

/**
 * found tells whether the server saw a face on the selfie.
 */
class SelfieData(
    @SerializedName("found")
    @Expose
    val found: Boolean? = null
) : BaseResponse()
