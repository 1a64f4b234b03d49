/*
 * Gson models of the configuration answer, nested from Permissions down. Liveness servers appear
 * twice: under sdkPermissions.livenessParams, and under sdkConfiguration.liveness together with
 * its jwt. Every field is nullable except sdkPermissions, which defaults to an SdkPermissions
 * whose fields are all null.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The configuration answer: the session's ids and what the SDK may do in it.
 */
data class Permissions(
    @SerializedName("sessionId")
    @Expose
    val sessionId: String? = null,
    @SerializedName("traceId")
    @Expose
    val traceId: String? = null,
    @SerializedName("sdkPermissions")
    @Expose
    val sdkPermissions: SdkPermissions = SdkPermissions(),
    @SerializedName("sdkConfiguration")
    @Expose
    val sdkConfiguration: SdkConfiguration? = null
)

/**
 * maxVideoDuration is in seconds.
 */
data class SdkPermissions(
    @SerializedName("videoRecording")
    @Expose
    val videoRecording: Boolean? = null,
    @SerializedName("maxVideoDuration")
    @Expose
    val maxVideoDuration: Int? = null,
    @SerializedName("livenessParams")
    @Expose
    val livenessParams: LivenessParams? = null
)

/**
 * Holds only the liveness server list under SdkPermissions; a missing list is null, not empty.
 */
data class LivenessParams(
    @SerializedName("servers")
    @Expose
    val servers: List<String>? = null
)

/**
 * Wraps the liveness configuration; liveness is null when the answer carries none.
 */
data class SdkConfiguration(
    @SerializedName("liveness")
    @Expose
    val liveness: LivenessConfiguration? = null
)

/**
 * jwt opens the liveness session on one of the servers.
 */
data class LivenessConfiguration(
    @SerializedName("servers")
    @Expose
    val servers: List<String>? = null,
    @SerializedName("jwt")
    @Expose
    val jwt: String? = null
)
