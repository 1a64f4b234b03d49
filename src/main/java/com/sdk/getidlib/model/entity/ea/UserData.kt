/*
 * Wraps the application under the JSON key "ea".
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserData(
    @SerializedName("ea")
    @Expose
    val ea: EnvelopedApplication
)
