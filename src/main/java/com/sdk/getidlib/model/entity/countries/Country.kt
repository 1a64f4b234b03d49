/*
 * Gson model of a country. The name, alpha3 and documents fields are annotated JSON keys, while
 * countryCode has no annotations. Every field defaults to null.
 */
package com.sdk.getidlib.model.entity.countries

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("name")
    @Expose
    var name: String? = null,
    @SerializedName("alpha3")
    @Expose
    var alpha3: String? = null,
    var countryCode: String? = null,
    @SerializedName("documents")
    @Expose
    var documents: MutableList<Document>? = null
)
