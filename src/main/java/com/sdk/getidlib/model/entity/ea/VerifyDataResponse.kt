/*
 * Gson-mapped response that keeps the fields inherited from BaseResponse and adds one value.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

/**
 * The JSON key "id" fills applicationId.
 */
class VerifyDataResponse(
    @SerializedName("id")
    @Expose
    var applicationId: String
) : BaseResponse()
