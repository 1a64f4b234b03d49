/*
 * Carries descriptive data about a submission as a Gson-mapped object; each property is read and
 * written under the JSON key named in its SerializedName annotation, which here always matches the
 * property name.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var that defaults to null, so an instance can be built empty and
 * filled in field by field.
 */
data class Metadata(
    @SerializedName("ipAddress")
    @Expose
    var ipAddress: String? = null,
    @SerializedName("platform")
    @Expose
    var platform: String? = null,
    @SerializedName("submissionTime")
    @Expose
    var submissionTime: String? = null,
    @SerializedName("sdkVersion")
    @Expose
    var sdkVersion: String? = null,
    @SerializedName("livenessSchemaVersion")
    @Expose
    var livenessSchemaVersion: String? = null,
    @SerializedName("locale")
    @Expose
    var locale: String? = null,
    @SerializedName("labels")
    @Expose
    var labels: Map<String, String>? = null,
    @SerializedName("deviceId")
    @Expose
    var deviceId: String? = null,
    @SerializedName("sessionId")
    @Expose
    var sessionId: String? = null,
    @SerializedName("traceId")
    @Expose
    var traceId: String? = null,
    @SerializedName("verificationTypes")
    @Expose
    var verificationTypes: List<String>? = null
)
