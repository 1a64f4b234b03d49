package com.sdk.getidlib.model.entity.liveness

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON messages of the liveness WebSocket.
 */
object LivenessResponse {

    /**
     * messageType is "success", "failure" (with errorType), "artifactInfo" (with artifactInfo, the
     * binary artifact follows), "task" (with task), "warning" (with warning) or "taskComplete".
     */
    data class LivenessDataResponse(
        @SerializedName("messageType")
        @Expose
        val messageType: String? = null,
        @SerializedName("errorType")
        @Expose
        val errorType: String? = null,
        @SerializedName("artifactInfo")
        @Expose
        val artifactInfo: ArtifactInfo? = null,
        @SerializedName("task")
        @Expose
        val task: String? = null,
        @SerializedName("warning")
        @Expose
        val warning: LivenessWarning? = null
    )

    /**
     * kind is "video" or "fullFace".
     */
    data class ArtifactInfo(
        @SerializedName("kind")
        @Expose
        val kind: String? = null,
        @SerializedName("signature")
        @Expose
        val signature: String
    )

    /**
     * warningType is "timeout", "sessionError" or "otherAction" (with otherAction).
     */
    data class LivenessWarning(
        @SerializedName("warningType")
        @Expose
        val warningType: String? = null,
        @SerializedName("otherAction")
        @Expose
        val otherAction: OtherAction? = null
    )

    /**
     * The action the server saw instead of the task it asked for.
     */
    data class OtherAction(
        @SerializedName("detected")
        @Expose
        val detected: String,
        @SerializedName("task")
        @Expose
        val task: String
    )
}
