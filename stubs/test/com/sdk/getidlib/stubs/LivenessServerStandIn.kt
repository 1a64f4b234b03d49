/*
 * Stand-in for the liveness server (the WebSocket service the configuration lists under
 * sdkConfiguration.liveness.servers), which cannot be had here. It runs on Java-WebSocket's server
 * at 127.0.0.1 on a free port and takes sessions at /0.3/liveness/<jwt> for the liveness jwts it
 * issued; a session with another jwt is closed with a 401 reason when it asks for a task. It hands
 * out tasks and counts the frames it receives that show the task. After framesPerTask of them it
 * sends the artifacts built from them ("artifactInfo" with an HMAC signature of the bytes, then the
 * bytes): the frames one after another as the video, the last frame as the full face; then
 * "success" and, last, "taskComplete", on which the SDK ends the session. A blank frame (one colour
 * all over, as from a covered camera: at most three byte values, Y, U and V) holds no face: the task
 * fails with "noFace". Its rule for the action a frame (NV21) shows: of the luma plane (the first
 * two thirds of the bytes) cut into four bands of rows, the brightest shows, top to bottom, smile,
 * turnLeft, turnRight or closeEyes. A frame showing another action than the task ends the task with
 * the "otherAction" warning, naming the detected action and the task; the SDK then asks for a task.
 */
package com.sdk.getidlib.stubs

import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class LivenessServerStandIn(private val framesPerTask: Int = 3) :
    WebSocketServer(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)) {

    /** Frames received in all sessions. */
    val framesReceived = AtomicInteger()

    private val secret = UUID.randomUUID().toString().toByteArray()
    private val started = CountDownLatch(1)
    private var startFailure: Exception? = null

    private class Session(val authorized: Boolean) {
        var task: String? = null
        var tasksGiven = 0
        var wantsArtifacts = false
        val frames = mutableListOf<ByteArray>()
    }

    val url: String
        get() = "ws://127.0.0.1:$port"

    fun startAndWait(): LivenessServerStandIn {
        start()
        started.await(10, TimeUnit.SECONDS)
        startFailure?.let { throw it }
        return this
    }

    /** A liveness jwt of this server: HS256 over a payload with a session id. */
    fun newJwt(): String = hs256Jwt(secret, "{\"sid\":\"${UUID.randomUUID()}\"}")

    /** The signature this server gives to bytes it issues: HMAC-SHA256 with its own secret. */
    fun signatureOf(bytes: ByteArray): String = hmacSha256(secret, bytes)

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val jwt = handshake.resourceDescriptor.substringAfter("/0.3/liveness/", "")
        val issued = jwt.split(".").size == 3 &&
            signatureOf(jwt.substringBeforeLast('.').toByteArray()) == jwt.substringAfterLast('.')
        conn.setAttachment(Session(issued))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val session = conn.getAttachment<Session>()
        when {
            // Refused at the task request, so the requests the SDK sends on connecting are not cut off.
            !session.authorized -> if (message == "giveMeTask") {
                conn.close(CloseFrame.POLICY_VALIDATION, "401 Unauthorized: liveness jwt not issued here")
            }
            message == "needArtifacts" -> session.wantsArtifacts = true
            message == "giveMeTask" -> {
                val task = TASKS[session.tasksGiven++ % TASKS.size]
                session.task = task
                session.frames.clear()
                conn.send(message("task") { addProperty("task", task) })
            }
            else -> conn.send(message("failure") { addProperty("errorType", "serviceError") })
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val session = conn.getAttachment<Session>()
        if (!session.authorized || session.task == null) return
        val frame = ByteArray(message.remaining()).also { message.get(it) }
        framesReceived.incrementAndGet()
        if (frame.toSet().size <= 3) {
            session.task = null
            conn.send(message("failure") { addProperty("errorType", "noFace") })
            return
        }
        val shown = actionShown(frame)
        if (shown != session.task) {
            val otherAction = JsonObject().apply {
                addProperty("detected", shown)
                addProperty("task", session.task)
            }
            session.task = null
            conn.send(message("warning") {
                add("warning", JsonObject().apply {
                    addProperty("warningType", "otherAction")
                    add("otherAction", otherAction)
                })
            })
            return
        }
        session.frames.add(frame)
        if (session.frames.size < framesPerTask) return
        session.task = null
        if (session.wantsArtifacts) {
            sendArtifact(conn, "video", session.frames.reduce { video, next -> video + next })
            sendArtifact(conn, "fullFace", frame)
        }
        conn.send(message("success"))
        conn.send(message("taskComplete"))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        conn.getAttachment<Session>()?.frames?.clear()
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        // Without a connection the server itself failed (it could not bind): startAndWait reports it.
        if (conn == null) {
            startFailure = ex
            started.countDown()
        }
    }

    /** The action of the brightest of the luma plane's four bands of rows. */
    private fun actionShown(frame: ByteArray): String {
        val band = frame.size * 2 / 3 / TASKS.size
        return TASKS[TASKS.indices.maxBy { i -> (i * band until (i + 1) * band).sumOf { frame[it].toInt() and 0xff } }]
    }

    private fun sendArtifact(conn: WebSocket, kind: String, bytes: ByteArray) {
        conn.send(message("artifactInfo") {
            add("artifactInfo", JsonObject().apply {
                addProperty("kind", kind)
                addProperty("signature", signatureOf(bytes))
            })
        })
        conn.send(bytes)
    }

    private fun message(type: String, fill: JsonObject.() -> Unit = {}) =
        JsonObject().apply { addProperty("messageType", type) }.apply(fill).toString()

    companion object {
        /** The tasks, handed out in this order, and the actions the bands of a frame show, top to bottom. */
        val TASKS = listOf("smile", "turnLeft", "turnRight", "closeEyes")
    }
}
