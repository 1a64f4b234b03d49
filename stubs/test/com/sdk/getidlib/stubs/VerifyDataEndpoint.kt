/*
 * Stand-in for the verification server's /sdk/v1/verify-data, where the SDK sends the enveloped
 * application: the multipart "data" part (JSON) and one part per file. It keeps what it received
 * in ApiServerStandIn.applications and answers the application's new id.
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.BufferedSource

/** An application as received: its session, the "data" JSON, and every other part's bytes by part name. */
class ReceivedApplication(val id: String, val sessionId: String, val data: JsonObject, val files: Map<String, ByteArray>)

internal fun ApiServerStandIn.verifyData(request: RecordedRequest, sessionId: String): MockResponse {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: return error(400, "BadRequest", "not a multipart request")
    val parts = runCatching { readParts(request.body.clone(), boundary) }.getOrNull()
        ?: return error(400, "BadRequest", "malformed multipart body")
    val data = parts.remove("data")
        ?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
        ?.takeIf { it.has("userData") }
        ?: return error(400, "BadRequest", "no \"data\" part with the application")
    if (refuseNextApplications > 0) {
        refuseNextApplications--
        return error(503, "Unavailable", "application refused, try again")
    }
    val application = ReceivedApplication(UUID.randomUUID().toString(), sessionId, data, parts)
    applications.add(application)
    return json(JsonObject().apply {
        addProperty("responseCode", 200)
        addProperty("id", application.id)
    }.toString())
}

/** Each part's bytes by the name in its Content-Disposition. */
private fun readParts(body: BufferedSource, boundary: String): MutableMap<String, ByteArray> {
    val parts = mutableMapOf<String, ByteArray>()
    MultipartReader(body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
            parts[name] = part.body.readByteArray()
        }
    }
    return parts
}
