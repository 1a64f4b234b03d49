package com.sdk.getidlib.model.entity.ea

/**
 * One entry of the host's metadata, sent among the application's labels.
 */
data class Extension(
    val extention: String,
    val extentionData: String
)
