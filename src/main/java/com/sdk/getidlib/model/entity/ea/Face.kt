/*
 * Gson model pairing a face category with its list of MediaFace items. Both default to null.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Face(
    @SerializedName("category")
    @Expose
    var category: String? = null,
    @SerializedName("content")
    @Expose
    var content: List<MediaFace>? = null
)
