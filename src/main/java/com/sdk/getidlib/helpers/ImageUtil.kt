package com.sdk.getidlib.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.InputStream

object ImageUtil {

    private const val TAG = "ImageUtil"

    private val decodableMimeTypes = setOf("image/jpeg", "image/jpg", "image/png", "image/webp", "image/bmp", "image/gif")

    /**
     * Decodes the image formats the platform reads. Chip images in JPEG 2000 (image/jp2) or WSQ
     * (image/x-wsq) are not among them and give null. The context is not needed by these decoders.
     */
    fun decodeImage(@Suppress("UNUSED_PARAMETER") context: Context, mimeType: String, inputStream: InputStream): Bitmap? {
        if (mimeType.lowercase() !in decodableMimeTypes) {
            Log.w(TAG, "Cannot decode $mimeType images")
            return null
        }
        return BitmapFactory.decodeStream(inputStream)
    }
}
