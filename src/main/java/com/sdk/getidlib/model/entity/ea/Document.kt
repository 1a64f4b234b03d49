/*
 * One captured document in the application: its country and type as nullable strings, the chip
 * read, and whether the picture came from the gallery.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Document(
    @SerializedName("issuingCountry")
    @Expose
    val issuingCountry: String?,
    @SerializedName("documentType")
    @Expose
    val documentType: String?,
    @SerializedName("nfc")
    @Expose
    val nfc: NFCContent,
    @SerializedName("fromGallery")
    @Expose
    val fromGallery: Boolean
)
