/*
 * Gson model of the locale list; both the list and each entry's locale may be null.
 */
package com.sdk.getidlib.model.entity.localization

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The locales the server has translations for: {"locales": [{"locale": "en"}, ...]}.
 */
data class LocalesResponse(
    @SerializedName("locales")
    @Expose
    val locales: List<LocaleItem>? = null
) {
    data class LocaleItem(
        @SerializedName("locale")
        @Expose
        val locale: String? = null
    )
}
