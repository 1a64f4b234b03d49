/*
 * Runs a liveness check over a WebSocket. startDetecting tries each configured server in order,
 * with the liveness token in the path, and keeps the first socket that opens. It then asks for
 * artifacts and a first task. Text messages from the server drive the DetectListener and announce
 * which artifact comes next. The binary message that follows is stored in AppLivenessState with
 * that artifact's signature. fileType and signature carry state between the two message kinds, so
 * an artifactInfo message must come before its bytes. setupDetectListener must be called before
 * messages arrive, because the handlers assume the listener is set.
 */
package com.sdk.getidlib.model.data.repository.liveness

import android.os.Build
import com.google.gson.Gson
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.liveness.LivenessConfig
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.cache.runtime.AppLivenessState
import com.sdk.getidlib.model.entity.liveness.LivenessResponse
import com.sdk.getidlib.presentation.features.liveness.DetectListener
import com.sdk.getidlib.presentation.features.liveness.EventsListener
import java.net.URI
import java.nio.ByteBuffer
import javax.net.ssl.SSLParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class LivenessRepositoryImpl(
    val appLivenessState: AppLivenessState,
    private val preferences: AppPreferences
) : LivenessRepository {

    private var livenessConfig: LivenessConfig? = null
    private var eventListener: EventsListener? = null
    private var detectListener: DetectListener? = null
    /**
     * This is assigned only inside the server loop of startDetecting. sendFrame and giveTask
     * therefore need startDetecting to have run with at least one server.
     */
    private lateinit var mWebSocketClient: WebSocketClient
    /**
     * Kind of the next binary artifact: -1 before any artifactInfo, 0 for video and 1 for full
     * face. Any other value makes the binary handler ignore the bytes.
     */
    var fileType = -1
    /**
     * Signature from the latest artifactInfo message. It is copied onto whichever artifact the
     * next binary message is stored as.
     */
    var signature: String = String.empty

    override fun configLivenessState(config: LivenessConfig) {
        livenessConfig = config
    }

    /**
     * The events listener is set before startDetecting runs, because a failed connect to every
     * server reports through it.
     */
    override fun init(listener: EventsListener) {
        eventListener = listener
        startDetecting()
    }

    /**
     * The socket is closed only if startDetecting ever assigned one. detectListener is left as it
     * is.
     */
    override fun dispose() {
        if (this::mWebSocketClient.isInitialized) {
            mWebSocketClient.close()
        }
        eventListener = null
    }

    override fun setLivenessServers(servers: List<String>?) {
        appLivenessState.servers = servers
    }

    /**
     * Only the first server is returned, or an empty string when the list is null or empty.
     */
    override fun getLivenessServers(): String {
        val serverList = appLivenessState.servers
        return when {
            serverList.isNullOrEmpty()-> String.empty
            else-> serverList[0]
        }
    }

    override fun startDetecting() {
        val additionalUrl = "/0.3/liveness/" + preferences.livenessJwt
        var mWebSocketEndPointUrl = "wss://liveness.service.example/0.3/liveness/jwt"
        val serverList = appLivenessState.servers
        // The initial end point value is replaced for each server before it is used. With no
        // servers the method returns without connecting or notifying any listener.
        if (!serverList.isNullOrEmpty()) {
            for(server in serverList) {
                mWebSocketEndPointUrl = server + additionalUrl
                val uri = URI(mWebSocketEndPointUrl)
                // A new client is built for each server attempt. When the loop returns early, the
                // field holds the open client.
                mWebSocketClient = object : WebSocketClient(uri) {
                    override fun onOpen(serverHandshake: ServerHandshake) {
                        android.util.Log.i("Websocket", "Opened")
                    }

                    override fun onSetSSLParameters(sslParameters: SSLParameters?) {
                        // Enables host name verification for the secure socket
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sslParameters != null) {
                            sslParameters.endpointIdentificationAlgorithm = "HTTPS"
                        }
                    }

                    override fun onMessage(byteBuffer: ByteBuffer?) {
                        super.onMessage(byteBuffer)
                        // Copies the remaining bytes. byteBuffer[arr] is ByteBuffer.get(arr),
                        // which fills arr and advances the position.
                        val arr = ByteArray(byteBuffer!!.remaining())
                        byteBuffer[arr]
                        // fileType is not reset after use, so a second binary message with no new
                        // artifactInfo replaces the same stored artifact and signature.
                        when(fileType) {
                            // video
                            0 -> {
                              val body = RequestBody.create("video/mp4".toMediaTypeOrNull(), arr)
                                appLivenessState.videoLivenessSignature = signature
                                appLivenessState.livenessVideo = MultipartBody.Part.createFormData("liveness-video", "blob", body)
                            }
                            1 -> {
                                val body = RequestBody.create("image/jpeg".toMediaTypeOrNull(), arr)
                                appLivenessState.fullFaceSignature = signature
                                appLivenessState.livenessFullFace = MultipartBody.Part.createFormData("liveness-full-face", "blob", body)
                            }
                            else -> return
                        }
                    }

                    override fun onMessage(message: String) {
                        android.util.Log.e("TAG message", message)
                        // Each text frame is parsed as one LivenessDataResponse. messageType
                        // selects the handler, and types not listed here are ignored.
                        val dataItem = Gson().fromJson(message, LivenessResponse.LivenessDataResponse::class.java)
                        when(dataItem.messageType) {
                            "success" -> {
                                detectListener!!.success()
                            }
                            "failure" -> {
                                val errorType = dataItem.errorType
                                // A failure without an errorType is dropped and the listener is
                                // not told.
                                if (errorType != null) {
                                    handleFailure(errorType)
                                }
                            }
                            "artifactInfo" -> {
                                val artifactInfo = dataItem.artifactInfo
                                if (artifactInfo != null) {
                                    when(artifactInfo.kind) {
                                        "video" -> {
                                            fileType = 0
                                        }
                                        "fullFace" -> {
                                            fileType  =1
                                        }
                                    }
                                    // The signature is stored even when kind matches neither case.
                                    // In that case fileType keeps its earlier value.
                                    signature = artifactInfo.signature
                                }
                            }
                            "task" -> {
                                detectListener!!.startTask(dataItem.task)
                            }
                            "warning" -> {
                                val warningInfo = dataItem.warning
                                if(warningInfo != null) {
                                    handleWarning(warningInfo)
                                }
                            }
                            "taskComplete" -> {
                                // taskComplete is delivered on the socket's thread first. Closing
                                // the socket and clearing both listeners is then posted to the
                                // main thread.
                                detectListener!!.taskComplete()

                                GlobalScope.launch(Dispatchers.Main){
                                    mWebSocketClient.close()
                                    detectListener = null
                                    eventListener = null
                                }
                            }
                        }
                    }

                    override fun onClose(code: Int, reason: String, remote: Boolean) {
                        android.util.Log.i("Websocket", "Closed $reason")
                        when {
                            // Only a close reason containing 401 shows the fatal error screen, and
                            // other closes are only logged. eventListener must still be set here,
                            // but dispose and taskComplete clear it.
                            reason.contains("401") -> {
                                eventListener!!.showFatalErrorScreen()
                            }
                        }
                    }

                    override fun onError(ex: Exception) {
                        // A socket error on an open session leads to a new task request. A failed
                        // connect is left to startDetecting: a reconnect from the socket's own thread
                        // throws and would leave connectBlocking waiting for ever.
                        if (isOpen) giveTask()
                        android.util.Log.i("Websocket", "Error ${ex.message}")
                    }
                }
                // connectBlocking waits until the handshake succeeds or fails. The open check
                // below therefore sees the result of this attempt.
                mWebSocketClient.connectBlocking()
                // The full end point url carries the liveness token, so only the server is logged
                android.util.Log.i("Websocket", server)
                val socketStatus: WebSocket = mWebSocketClient.connection
                if (socketStatus.isOpen) {
                    // On the first server that opens, the session asks for artifacts and a task,
                    // then stops trying further servers.
                    mWebSocketClient.send("needArtifacts")
                    giveTask()
                    return
                } else {
                    android.util.Log.i("Websocket", "Continue")

                    // The fatal error screen appears only when the final server in the list fails.
                    // Earlier failures move on to the next server.
                    if(serverList.indexOf(server) == serverList.size -1) {
                        android.util.Log.e("SDK error", "Liveness failed")
                        eventListener!!.showFatalErrorScreen()
                    }
                    continue
                }
            }
        }
    }

    private fun handleFailure(failure: String) {
        detectListener!!.failure(failure)
    }

    private fun handleWarning(warning: LivenessResponse.LivenessWarning) {
        detectListener!!.warning(warning)
    }

    override fun setupDetectListener(listener: DetectListener) {
        detectListener = listener
    }

    /**
     * Sends the frame bytes as one binary message on the client that startDetecting kept.
     */
    override fun sendFrame(data: ByteArray) {
        mWebSocketClient.send(data)
    }

    override fun giveTask() {

        val socketStatus: WebSocket = mWebSocketClient.connection

        // When the socket is open, only a task is requested. Otherwise the same client reconnects,
        // blocking until done, and repeats the artifact request before asking for a task, as at
        // the start of a session.
        if (socketStatus.isOpen) {
            mWebSocketClient.send("giveMeTask")
        } else {
            mWebSocketClient.reconnectBlocking()
            mWebSocketClient.send("needArtifacts")
            mWebSocketClient.send("giveMeTask")
        }
    }

    /**
     * These getters read what the binary message handler stored in AppLivenessState, paired with
     * the signature of the matching artifactInfo.
     */
    override fun getLivenessVideo(): MultipartBody.Part? {
        return appLivenessState.livenessVideo
    }

    override fun getLivenessFullFace(): MultipartBody.Part? {
        return appLivenessState.livenessFullFace
    }

    override fun getLivenessFullFaceSignature(): String? {
        return appLivenessState.fullFaceSignature
    }

    override fun getLivenessVideoSignature(): String? {
        return appLivenessState.videoLivenessSignature
    }
}
