/*
 * Stand-in for the verification server's /sdk/v1/selfie, which tells whether a selfie shows a face.
 * It has no face detector: it finds a face when the "selfie" picture decodes and is not one flat
 * colour (a blank frame, a covered lens), the pictures a detector finds no face on.
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal fun ApiServerStandIn.selfie(request: RecordedRequest, sessionId: String): MockResponse {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: return error(400, "BadRequest", "not a multipart request")
    val picture = runCatching { selfiePart(request, boundary) }.getOrElse {
        return error(400, "BadRequest", "malformed multipart body")
    } ?: return error(400, "BadRequest", "no \"selfie\" part in session $sessionId")
    return json(JsonObject().apply {
        addProperty("responseCode", 200)
        addProperty("found", showsDetail(picture))
    }.toString())
}

private fun selfiePart(request: RecordedRequest, boundary: String): ByteArray? {
    MultipartReader(request.body.clone(), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: return null
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
            if (name == "selfie") return part.body.readByteArray()
        }
    }
}

/** Whether the picture decodes and its sampled pixels spread over more than FLAT_SPREAD in some channel. */
private fun showsDetail(picture: ByteArray): Boolean {
    val image = runCatching { ImageIO.read(ByteArrayInputStream(picture)) }.getOrNull() ?: return false
    val low = intArrayOf(255, 255, 255)
    val high = intArrayOf(0, 0, 0)
    val step = maxOf(1, minOf(image.width, image.height) / 32)
    for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
        val rgb = image.getRGB(x, y)
        listOf(16, 8, 0).forEachIndexed { i, shift ->
            val value = rgb shr shift and 0xff
            low[i] = minOf(low[i], value)
            high[i] = maxOf(high[i], value)
        }
    }
    return (0..2).any { high[it] - low[it] > FLAT_SPREAD }
}

/** How far a flat picture's pixels may still differ, e.g. after JPEG compression. */
private const val FLAT_SPREAD = 24
