/*
 * Callbacks a liveness session uses to report progress: a task starting, warnings, recognition and
 * task completion, and the final success or failure with its error text.
 */
package com.sdk.getidlib.presentation.features.liveness

import com.sdk.getidlib.model.entity.liveness.LivenessResponse

/**
 * Messages of the running liveness check, as the server reports them.
 */
interface DetectListener {
    fun success()

    fun failure(error: String)

    fun startTask(task: String?)

    fun warning(warning: LivenessResponse.LivenessWarning)

    fun taskComplete()

    /**
     * The face doing the current task was recognized.
     */
    fun recognized()

    /**
     * Frames are no longer wanted until the next task starts.
     */
    fun stopSendingFrames()
}
