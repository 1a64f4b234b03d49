package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The signature the liveness server gave the artifact, so the verification server can trust it.
 */
data class LivenessArtifactAttributes(
    @SerializedName("signature")
    @Expose
    val signature: String
)
