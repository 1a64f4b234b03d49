package com.sdk.getidlib.model.entity.localization

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * translations maps dictionary keys (e.g. "global_shared_next") to texts.
 */
data class LocalizationResponse(
    @SerializedName("translations")
    @Expose
    val translations: Map<String, String>? = null
)
