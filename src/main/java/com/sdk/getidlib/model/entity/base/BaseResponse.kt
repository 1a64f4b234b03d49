/*
 * Open base for Gson response models such as DocumentData and SelfieData, which add their own
 * fields beside responseCode.
 */
package com.sdk.getidlib.model.entity.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * responseCode is the status the server reports inside the body, e.g. 200.
 */
open class BaseResponse {
    @SerializedName("responseCode")
    @Expose
    var responseCode: Int? = null
}
