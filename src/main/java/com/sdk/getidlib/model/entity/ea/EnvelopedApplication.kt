/*
 * Gson model nested in UserData.ea; metadata, fields and faces are set at construction.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Everything collected in the flow except the files, which travel as their own parts.
 */
data class EnvelopedApplication(
    @SerializedName("metadata")
    @Expose
    val metadata: Metadata,
    @SerializedName("fields")
    @Expose
    val fields: List<Field>,
    @SerializedName("faces")
    @Expose
    val faces: List<Face>
) {
    /**
     * Declared in the body, so it is outside equals, hashCode, copy and toString, and it stays
     * empty unless assigned.
     */
    @SerializedName("documents")
    @Expose
    var documents: List<Document> = emptyList()
}
