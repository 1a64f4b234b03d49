/*
 * Prepares captured images for upload: scaleDocumentImage bounds a bitmap's size and getImageFile
 * writes a bitmap as a JPEG file. A caller that wants both scales first and then saves the scaled
 * bitmap.
 */
package com.sdk.getidlib.app.utils

import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream

import kotlin.math.max
import kotlin.math.roundToInt

class FileEncodeUtils {

    /**
     * Scales the image down so its longer side is at most MAX_DOCUMENT_SIDE pixels, keeping the
     * aspect ratio; smaller images are returned as they are.
     */
    fun scaleDocumentImage(image: Bitmap): Bitmap {
        val longerSide = max(image.width, image.height)
        if (longerSide <= MAX_DOCUMENT_SIDE) return image
        // Example: a 4000x3000 photo gives 1600 / 4000 = 0.4 and comes out 1600x1200.
        val scale = MAX_DOCUMENT_SIDE.toFloat() / longerSide
        return Bitmap.createScaledBitmap(
            image,
            (image.width * scale).roundToInt().coerceAtLeast(1),
            (image.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * Writes the image as JPEG to saveDir + ".jpg" (saveDir is a path prefix, e.g. the files
     * directory plus "selfie"), replacing an earlier file there.
     */
    fun getImageFile(saveDir: String, image: Bitmap): File {
        val file = File("$saveDir.jpg")
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }

    private companion object {
        const val MAX_DOCUMENT_SIDE = 1600
        const val JPEG_QUALITY = 90
    }
}
