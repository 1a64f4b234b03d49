/*
 * Stand-in for the Play services vision module (the OCR engine TextRecognizer loads from Play
 * services), which Robolectric lacks: a shadow of the real TextRecognizer that reports operational
 * and reads off a picture the lines the host names for it, one TextBlock per line.
 */
package com.google.android.gms.vision.text

import android.graphics.Bitmap
import android.util.SparseArray
import com.google.android.gms.internal.vision.zzac
import com.google.android.gms.internal.vision.zzaj
import com.google.android.gms.vision.Frame
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(TextRecognizer::class)
class ShadowTextRecognizer {

    /**
     * This stub always reports operational. The real recognizer reports false until Play services
     * has the dependencies it needs available on the device.
     */
    @Implementation
    fun isOperational(): Boolean = true

    @Implementation
    fun detect(frame: Frame): SparseArray<TextBlock> {
        val blocks = SparseArray<TextBlock>()
        val lines = frame.bitmap?.let(linesFor).orEmpty()
        lines.forEachIndexed { i, line ->
            // A TextBlock holds its lines; the real engine fills them in with their boxes.
            val parts = SparseArray<zzac>().apply {
                put(0, zzac(arrayOf<zzaj>(), null, null, null, line, 1f, "und", 0, false, i, 0))
            }
            blocks.put(i, TextBlock(parts))
        }
        return blocks
    }

    companion object {
        /** The lines written on a picture, as the recognizer would read them off it. */
        @JvmStatic
        var linesFor: (Bitmap) -> List<String> = { emptyList() }

        @Resetter
        @JvmStatic
        fun reset() {
            linesFor = { emptyList() }
        }
    }
}
