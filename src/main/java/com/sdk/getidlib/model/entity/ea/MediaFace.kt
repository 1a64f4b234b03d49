/*
 * Describes one face artifact in the application by its mime type, its content type and the
 * liveness signature in attributes.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MediaFace(
    @SerializedName("mimeType")
    @Expose
    val mimeType: String,
    @SerializedName("contentType")
    @Expose
    val contentType: String,
    @SerializedName("attributes")
    @Expose
    val attributes: LivenessArtifactAttributes
)
