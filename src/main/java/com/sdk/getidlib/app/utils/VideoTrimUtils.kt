/*
 * Trims a video by copying raw samples from a MediaExtractor into a MediaMuxer. Construction alone
 * starts the work on its own thread. trim reads each track's format and returns the source when it
 * is short enough; otherwise it sets up the muxer and lets copySamples do the copying. Every
 * listener call goes through post.
 */
package com.sdk.getidlib.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper

import java.io.File
import java.nio.ByteBuffer

/**
 * Cuts the video to its first durationSec seconds on a background thread, copying the samples of
 * every track into a new MP4 without re-encoding. The listener is called on the main thread: with
 * the file itself when it is short enough already, with the trimmed copy, or with the failure.
 */
class VideoTrimUtils(
    context: Context,
    private val durationSec: Int,
    private val file: File,
    private val listener: TrimVideoListener
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val trimmedFile = File(context.filesDir, "trimmed_${file.name}")

    init {
        Thread({ trim() }, "VideoTrimUtils").start()
    }

    private fun trim() {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(file.absolutePath)
            // Example: 3 seconds gives 3,000,000 µs. The constant is a Long, so the product cannot
            // overflow an Int.
            val endUs = durationSec * MICROSECONDS_IN_SECOND
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            // A track without a duration key counts as 0, so a file with no durations at all is
            // reported as needing no trim.
            val videoDurationUs = formats.maxOfOrNull { it.durationUs() } ?: 0L
            if (videoDurationUs <= endUs) {
                post { listener.onNoNeedToTrimVideo(file) }
                return
            }

            val output = MediaMuxer(trimmedFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = output
            // The first track that carries a rotation sets the output's orientation, so the copy
            // plays upright like the source.
            formats.firstNotNullOfOrNull { it.rotation() }?.let { output.setOrientationHint(it) }
            // Tracks are selected and added in the same order, so muxerTracks[i] is the muxer
            // index for extractor track i, which copySamples looks up for each sample.
            val muxerTracks = formats.mapIndexed { index, format ->
                extractor.selectTrack(index)
                output.addTrack(format)
            }
            // One buffer must hold the largest sample of any track. A format without a maximum
            // input size is assumed to need 1 MiB.
            val bufferSize = formats.maxOf { it.maxInputSize() }
            copySamples(extractor, output, muxerTracks, ByteBuffer.allocate(bufferSize), endUs)
            output.stop()
            post { listener.onCompleted(trimmedFile) }
        } catch (e: Exception) {
            trimmedFile.delete()
            post { listener.onFailed(e) }
        } finally {
            extractor.release()
            runCatching { muxer?.release() }
        }
    }

    @SuppressLint("WrongConstant")
    private fun copySamples(
        extractor: MediaExtractor,
        muxer: MediaMuxer,
        muxerTracks: List<Int>,
        buffer: ByteBuffer,
        endUs: Long
    ) {
        val info = MediaCodec.BufferInfo()
        var reportedPercent = -1
        muxer.start()
        while (true) {
            info.size = extractor.readSampleData(buffer, 0)
            // A negative size marks the end of the stream. Samples of all selected tracks come
            // through one stream, so the first sample past endUs ends the copy for every track.
            if (info.size < 0 || extractor.sampleTime > endUs) break
            info.offset = 0
            info.presentationTimeUs = extractor.sampleTime
            info.flags = extractor.sampleFlags
            muxer.writeSampleData(muxerTracks[extractor.sampleTrackIndex], buffer, info)
            // Example: a sample at 1.5 s with a 3 s end gives 50, which is posted as 0.5. A post
            // is made only when the whole percent changes.
            val percent = (info.presentationTimeUs * 100 / endUs).toInt()
            if (percent != reportedPercent) {
                reportedPercent = percent
                post { listener.onProgress(percent / 100.0) }
            }
            extractor.advance()
        }
    }

    private fun post(action: () -> Unit) {
        mainHandler.post(action)
    }

    private fun MediaFormat.durationUs(): Long =
        if (containsKey(MediaFormat.KEY_DURATION)) getLong(MediaFormat.KEY_DURATION) else 0L

    private fun MediaFormat.rotation(): Int? =
        if (containsKey(KEY_ROTATION)) getInteger(KEY_ROTATION) else null

    private fun MediaFormat.maxInputSize(): Int =
        if (containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else DEFAULT_BUFFER_SIZE

    private companion object {
        const val MICROSECONDS_IN_SECOND = 1_000_000L
        const val DEFAULT_BUFFER_SIZE = 1024 * 1024
        // MediaFormat.KEY_ROTATION, public from API 23.
        const val KEY_ROTATION = "rotation-degrees"
    }
}
