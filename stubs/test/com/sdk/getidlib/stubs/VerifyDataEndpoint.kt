/*
 * Stand-in for the verification server's /sdk/v1/verify-data, where the SDK sends the enveloped
 * application: the multipart "data" part (JSON) and one part per file. It keeps what it received
 * in ApiServerStandIn.applications and answers the application's new id. An application whose
 * "front", "back" or "selfie" picture does not decode is refused (422).
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** An application as received: its session, the "data" JSON, and every other part's bytes by part name. */
class ReceivedApplication(val id: String, val sessionId: String, val data: JsonObject, val files: Map<String, ByteArray>)

internal fun ApiServerStandIn.verifyData(request: RecordedRequest, sessionId: String): MockResponse {
    val parts = readParts(request) { return it }
    val data = parts["data"]
        ?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
        ?.takeIf { it.has("userData") }
        ?: return error(400, "BadRequest", "no \"data\" part with the application")
    // The pictures must decode; the other files are not pictures to check.
    listOf("front", "back", "selfie").firstOrNull { name -> name in parts && sampledPixels(parts.getValue(name)) == null }
        ?.let { return error(422, "Unprocessable", "the \"$it\" part is not a picture") }
    val application = ReceivedApplication(UUID.randomUUID().toString(), sessionId, data, parts - "data")
    applications.add(application)
    return json(JsonObject().apply {
        addProperty("responseCode", 200)
        addProperty("id", application.id)
    }.toString())
}

/** Each part's bytes by the name in its Content-Disposition; a body that cannot be read so is answered by orElse's 400. */
internal inline fun ApiServerStandIn.readParts(request: RecordedRequest, orElse: (MockResponse) -> Nothing): Map<String, ByteArray> {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: orElse(error(400, "BadRequest", "not a multipart request"))
    return runCatching {
        MultipartReader(request.body.clone(), boundary).use { reader ->
            generateSequence { reader.nextPart() }.associate { part ->
                val disposition = part.headers["Content-Disposition"].orEmpty()
                Regex(";\\s*name=\"([^\"]*)\"").find(disposition)!!.groupValues[1] to part.body.readByteArray()
            }
        }
    }.getOrElse { orElse(error(400, "BadRequest", "malformed multipart body")) }
}
