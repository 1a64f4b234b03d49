/*
 * Stand-in for the verification server's /sdk/v1/document, which checks the sides of a document
 * photographed in the interactive step. It reads each picture as a recognizer would, here by the
 * colour that covers most of it, looked up in stubs/data/document-samples.json, and concludes from
 * the sides read and the document's composition in stubs/data/supported-documents.json.
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal fun ApiServerStandIn.document(request: RecordedRequest, sessionId: String): MockResponse {
    val parts = readParts(request) { return it }
    val pictures = listOfNotNull(parts["front"], parts["back"])
    if (pictures.isEmpty()) return error(400, "BadRequest", "neither a \"front\" nor a \"back\" part")

    val samples = JsonParser.parseString(File(dataDir, "document-samples.json").readText())
        .asJsonObject.getAsJsonArray("samples").map { it.asJsonObject }
    val read = pictures.map { recognise(it, samples) }
    val body = JsonObject().apply { add("extractedData", JsonArray()) }
    if (read.any { it == null }) {
        body.addProperty("responseCode", 200)
        body.addProperty("documentSidesConclusion", "unknown-sides")
        return json(body.toString())
    }

    val sides = read.filterNotNull()
    val main = sides.firstOrNull { it.text("side") == "front" } ?: sides.first()
    val country = JsonParser.parseString(File(dataDir, "supported-documents.json").readText())
        .asJsonObject.getAsJsonObject("countries").entrySet().map { it.value.asJsonObject }
        .firstOrNull { it.text("alpha3") == main.text("country") }
    val document = country?.getAsJsonArray("documents")?.map { it.asJsonObject }
        ?.firstOrNull { it.text("name") == main.text("documentType") }
    val readSides = sides.map { it.text("side") }.toSet()
    // A document type the country does not issue is refused.
    body.addProperty("responseCode", if (document == null) 422 else 200)
    body.addProperty("documentSidesConclusion", when {
        sides.map { it.text("country") to it.text("documentType") }.distinct().size > 1 -> "different-documents"
        "front" !in readSides -> "front-side-missing"
        document?.text("composition") != "single" && "back" !in readSides -> "back-side-missing"
        else -> "all-sides-provided"
    })
    body.getAsJsonArray("extractedData").apply {
        mapOf("Country" to "country", "Document type" to "documentType", "First name" to "firstName", "Last name" to "lastName")
            .forEach { (category, key) ->
                add(JsonObject().apply {
                    addProperty("category", category)
                    addProperty("content", main.text(key))
                })
            }
    }
    return json(body.toString())
}

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

/** The sample whose colour covers at least half of the picture, or null when none does or it does not decode. */
private fun recognise(picture: ByteArray, samples: List<JsonObject>): JsonObject? {
    val pixels = sampledPixels(picture) ?: return null
    val colours = samples.map { Integer.parseInt(it.text("colour")!!.removePrefix("#"), 16) }
    val votes = IntArray(samples.size)
    for (rgb in pixels) {
        val nearest = colours.indices.minByOrNull { distance(rgb, colours[it]) } ?: continue
        if (distance(rgb, colours[nearest]) <= TOLERANCE * TOLERANCE) votes[nearest]++
    }
    val best = votes.indices.maxByOrNull { votes[it] } ?: return null
    return samples[best].takeIf { votes[best] * 2 >= pixels.size }
}

private fun distance(a: Int, b: Int): Int =
    listOf(16, 8, 0).sumOf { shift -> ((a shr shift and 0xff) - (b shr shift and 0xff)).let { it * it } }

/** How far (in RGB) a pixel may lie from a sample's colour, e.g. after JPEG compression. */
private const val TOLERANCE = 40
