package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * nfcRecord is the MRZ read from the document's chip, empty when there was no NFC read.
 */
data class NFCContent(
    @SerializedName("nfcRecord")
    @Expose
    val nfcRecord: String
)
