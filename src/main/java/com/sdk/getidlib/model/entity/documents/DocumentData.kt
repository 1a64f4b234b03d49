package com.sdk.getidlib.model.entity.documents

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

/**
 * The server's check of the document sides: documentSidesConclusion is one of the
 * DocumentSidesConclusionEnum values, extractedData the fields read from the sides.
 */
class DocumentData(
    @SerializedName("documentSidesConclusion")
    @Expose
    val documentSidesConclusion: String? = null,
    @SerializedName("extractedData")
    @Expose
    val extractedData: List<Field>? = null
) : BaseResponse()
