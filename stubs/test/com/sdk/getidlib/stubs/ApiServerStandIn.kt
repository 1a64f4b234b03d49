/*
 * Stand-in for the verification API server (/sdk/v1/...), which cannot be had here. It runs on
 * okhttp's MockWebServer at 127.0.0.1, issues and checks its own jwt, serves the countries and
 * documents, locales and translations from the data files in stubs/data, keeps the events and the
 * uploaded applications, and answers each request from what it carries. A session whose
 * configuration is asked for once its application is held has been started again: its events are
 * answered 409, as an application for it already exists.
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ApiServerStandIn(
    private val apiKey: String = "stand-in-api-key",
    internal val dataDir: File = File("stubs/data"),
) : Dispatcher() {

    /** Liveness servers and the jwt for them, handed out with the configuration. */
    var livenessServers: List<String> = emptyList()
    var livenessJwt: String? = null
    var maxVideoDuration: Int = 10

    /** Every event received, in order, as its JSON body. */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** Every application received at verify-data. */
    val applications = CopyOnWriteArrayList<ReceivedApplication>()

    private val server = MockWebServer()
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val sessions = ConcurrentHashMap<String, String>()
    private val startedAfterSending = ConcurrentHashMap.newKeySet<String>()

    val url: String
        get() = server.url("/").toString().trimEnd('/')

    fun start(): ApiServerStandIn {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    /** The event names received, such as "on-stop" or the screens' "step:stepPhase". */
    fun eventNames(): List<String> = events.map { e ->
        e.get("event")?.asString ?: "${e.get("step")?.asString}:${e.get("stepPhase")?.asString}"
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path == "/sdk/v1/token") return issueToken(request)
        val jwt = jwtOf(request) ?: return error(401, "Unauthorized", "missing jwt")
        val sessionId = sessionOf(jwt) ?: return error(401, "Unauthorized", "jwt not issued here or expired")
        return when (path) {
            "/sdk/v1/configuration" -> configuration(jwt, sessionId)
            "/sdk/v1/locales" -> json(File(dataDir, "locales.json").readText())
            "/sdk/v1/translations" -> translations(request.requestUrl!!.queryParameter("locale"))
            "/sdk/v1/supported-documents" -> json(File(dataDir, "supported-documents.json").readText())
            "/sdk/v1/event" -> event(request, sessionId)
            "/sdk/v1/verify-data" -> verifyData(request, sessionId)
            "/sdk/v1/document" -> document(request, sessionId)
            "/sdk/v1/selfie" -> selfie(request, sessionId)
            else -> error(404, "NotFound", path)
        }
    }

    private fun issueToken(request: RecordedRequest): MockResponse {
        if (request.getHeader("x-api-key") != apiKey) return error(401, "Unauthorized", "wrong api key")
        return json(JsonObject().apply { addProperty("token", newJwt()) }.toString())
    }

    /** A jwt of this server: HS256 over a payload with its session id and expiry. */
    fun newJwt(): String {
        val sessionId = UUID.randomUUID().toString()
        val payload = JsonObject().apply {
            addProperty("sid", sessionId)
            addProperty("exp", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS)
        }
        val jwt = hs256Jwt(secret, payload.toString())
        sessions[jwt] = sessionId
        return jwt
    }

    private fun sessionOf(jwt: String): String? {
        val parts = jwt.split(".")
        if (parts.size != 3 || hmacSha256(secret, "${parts[0]}.${parts[1]}".toByteArray()) != parts[2]) return null
        val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        if (payload.get("exp").asLong < System.currentTimeMillis() / 1000) return null
        return sessions[jwt]
    }

    /** The jwt from the bearer header, a form field or the JSON body, where the SDK puts it. */
    private fun jwtOf(request: RecordedRequest): String? {
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }?.let { return it }
        val body = request.body.clone().readUtf8()
        Regex("(?:^|&)jwt=([^&]+)").find(body)?.let { return java.net.URLDecoder.decode(it.groupValues[1], "UTF-8") }
        return runCatching { JsonParser.parseString(body).asJsonObject.get("jwt")?.asString }.getOrNull()
    }

    /** Answers both the jwt check (expiresIn) and the session's configuration. */
    private fun configuration(jwt: String, sessionId: String): MockResponse {
        if (applications.any { it.sessionId == sessionId }) startedAfterSending.add(sessionId)
        val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(jwt.split(".")[1]))).asJsonObject
        val servers = JsonArray().apply { livenessServers.forEach { add(it) } }
        val body = JsonObject().apply {
            addProperty("expiresIn", payload.get("exp").asLong - System.currentTimeMillis() / 1000)
            addProperty("sessionId", sessionId)
            addProperty("traceId", UUID.nameUUIDFromBytes(sessionId.toByteArray()).toString())
            add("sdkPermissions", JsonObject().apply {
                addProperty("videoRecording", true)
                addProperty("maxVideoDuration", maxVideoDuration)
                add("livenessParams", JsonObject().apply { add("servers", servers) })
            })
            add("sdkConfiguration", JsonObject().apply {
                add("liveness", JsonObject().apply {
                    add("servers", servers)
                    addProperty("jwt", livenessJwt)
                })
            })
        }
        return json(body.toString())
    }

    private fun translations(locale: String?): MockResponse {
        val file = File(dataDir, "translations/$locale.json")
        if (locale == null || !file.exists()) return error(404, "NotFound", "no translations for $locale")
        return json(JsonObject().apply { add("translations", JsonParser.parseString(file.readText())) }.toString())
    }

    private fun event(request: RecordedRequest, sessionId: String): MockResponse {
        if (sessionId in startedAfterSending) return error(409, "Conflict", "an application for this session already exists")
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
            ?: return error(400, "BadRequest", "event is not JSON")
        events.add(body)
        return json(JsonObject().apply { addProperty("received", events.size) }.toString())
    }

    internal fun json(body: String) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(body)

    internal fun error(code: Int, name: String, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JsonObject().apply {
            add("errorMessage", JsonObject().apply {
                addProperty("name", name)
                addProperty("message", message)
            })
        }.toString())

    companion object {
        private const val TOKEN_LIFETIME_SECONDS = 3600
    }
}

/** An HS256 jwt over the JSON payload, signed with secret. */
internal fun hs256Jwt(secret: ByteArray, payload: String): String {
    val unsigned = "${base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray())}.${base64Url(payload.toByteArray())}"
    return "$unsigned.${hmacSha256(secret, unsigned.toByteArray())}"
}

/** The HMAC-SHA256 of bytes with secret, base64url-encoded as a jwt's signature. */
internal fun hmacSha256(secret: ByteArray, bytes: ByteArray): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret, "HmacSHA256"))
    return base64Url(mac.doFinal(bytes))
}

private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
