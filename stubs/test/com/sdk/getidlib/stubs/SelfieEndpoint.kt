/*
 * Stand-in for the verification server's /sdk/v1/selfie, which tells whether a selfie shows a face.
 * It has no face detector: it finds a face when the "selfie" picture decodes and is not one flat
 * colour (a blank frame, a covered lens), the pictures a detector finds no face on.
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal fun ApiServerStandIn.selfie(request: RecordedRequest, sessionId: String): MockResponse {
    val picture = readParts(request) { return it }["selfie"]
        ?: return error(400, "BadRequest", "no \"selfie\" part in session $sessionId")
    return json(JsonObject().apply {
        addProperty("responseCode", 200)
        addProperty("found", showsDetail(picture))
    }.toString())
}

/** The picture's pixels, sampled about 32 times along its shorter side, or null when it does not decode. */
internal fun sampledPixels(picture: ByteArray): List<Int>? {
    val image = runCatching { ImageIO.read(ByteArrayInputStream(picture)) }.getOrNull() ?: return null
    val step = maxOf(1, minOf(image.width, image.height) / 32)
    return (0 until image.height step step).flatMap { y -> (0 until image.width step step).map { x -> image.getRGB(x, y) } }
}

/** Whether the picture decodes and its sampled pixels spread over more than FLAT_SPREAD in some channel. */
private fun showsDetail(picture: ByteArray): Boolean {
    val pixels = sampledPixels(picture) ?: return false
    return listOf(16, 8, 0).any { shift ->
        pixels.maxOf { it shr shift and 0xff } - pixels.minOf { it shr shift and 0xff } > FLAT_SPREAD
    }
}

/** How far a flat picture's pixels may still differ, e.g. after JPEG compression. */
private const val FLAT_SPREAD = 24
