/*
 * Receives the progress and result callbacks of VideoTrimUtils, all on the main thread.
 */
package com.sdk.getidlib.app.utils

import java.io.File

interface TrimVideoListener {
    /**
     * progress runs from 0.0 to 1.0.
     */
    fun onProgress(progress: Double)

    fun onCompleted(file: File)

    fun onNoNeedToTrimVideo(file: File)

    fun onCanceled()

    fun onFailed(exception: Exception?)
}
