/*
 * Decodes image streams into bitmaps through BitmapFactory, which returns null for data it cannot
 * read. decodeStream leaves the stream open, so the caller closes it.
 */
package com.sdk.getidlib.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.InputStream

object ImageUtil {

    /**
     * Decodes the image formats the platform reads; others, such as a chip's JPEG 2000 or WSQ,
     * give null. Neither the context nor the MIME type is needed by the decoder.
     */
    @Suppress("UNUSED_PARAMETER")
    fun decodeImage(context: Context, mimeType: String, inputStream: InputStream): Bitmap? =
        BitmapFactory.decodeStream(inputStream)
}
