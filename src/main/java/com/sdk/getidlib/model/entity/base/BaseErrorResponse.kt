/*
 * Gson model of a failed request's body. Every field is nullable, so a body missing either level
 * yields nulls instead of failing.
 */
package com.sdk.getidlib.model.entity.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The body of a failed request: {"errorMessage": {"name": ..., "message": ...}}.
 */
data class BaseErrorResponse(
    @SerializedName("errorMessage")
    @Expose
    val errorMessage: Error? = null
) {
    data class Error(
        @SerializedName("name")
        @Expose
        val name: String? = null,
        @SerializedName("message")
        @Expose
        val message: String? = null
    )
}
