/*
 * These Robolectric tests cover the liveness screen. LivenessServerStandIn is a local liveness
 * server started for each test, and ApiServerStandIn hands the SDK the liveness server list and
 * token. cameraShows chooses the image the camera preview delivers, and
 * ShadowCameraView.deliverFrames pushes frames to the session. The tests then wait for the task,
 * status or fatal views by their visibility and texts. The server counts three frames per task, so
 * three frames of the asked action complete it.
 */
package com.sdk.getidlib

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.otaliastudios.cameraview.ShadowCameraView
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.stubs.ApiServerStandIn
import com.sdk.getidlib.stubs.LivenessServerStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import okhttp3.MultipartBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessTest {

    /**
     * The server starts when the test instance is made, so each test gets its own server.
     */
    private val liveness = LivenessServerStandIn(framesPerTask = 3).startAndWait()
    private var run: SdkRun? = null

    @After
    fun tearDown() {
        run?.finish()
        // The server is stopped after the run is finished, with 1000 ms allowed, so the SDK closes
        // its side first.
        liveness.stop(1000)
    }

    /** Starts the flow liveness, thanks with the servers and jwt the API stand-in hands out, and accepts the info dialog. */
    private fun startSession(servers: List<String> = listOf(liveness.url), jwt: String = liveness.newJwt()): SdkRun {
        // Camera permission is granted first, because the liveness screen opens the camera.
        grantCamera()
        val server = ApiServerStandIn().apply { livenessServers = servers; livenessJwt = jwt }.start()
        val sdk = SdkRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_LIVENESS, FlowScreens.SCREEN_THANKS)), server = server)
        run = sdk
        sdk.waitForScreen(Screens.LivenessCheck)
        // The info dialog must be visible before its title is checked and it is accepted.
        sdk.waitUntil("the info dialog") { sdk.view<View>(R.id.frameLivenessInfoDialog).visibility == View.VISIBLE }
        assertEquals(Localization.dictionary.liveness_info_title, sdk.text(R.id.tvLivenessTitle))
        sdk.click(R.id.ivInfoDialogAccept)
        return sdk
    }

    private fun SdkRun.text(id: Int) = view<TextView>(id).text.toString()

    private fun SdkRun.waitForTask(command: String) =
        waitUntil("the task \"$command\"") { view<View>(R.id.frameLivenessTaskDialog).visibility == View.VISIBLE && text(R.id.tvTask) == command }

    private fun SdkRun.waitForStatus(title: String) =
        waitUntil("the status \"$title\"") { view<View>(R.id.frameLivenessCheckStatusDialog).visibility == View.VISIBLE && text(R.id.tvTitle) == title }

    /** The camera's preview shows a face doing action, or, for null, one colour all over. */
    private fun cameraShows(action: String?) {
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        // A null action gives a plain grey picture with no face; otherwise writeFrame makes a
        // frame for that action.
        ShadowCameraView.frameFile = if (action == null) file.writePicture(Color.GRAY, 16, 12) else file.writeFrame(action)
    }

    /**
     * The part's body is written into a buffer to get its raw bytes for the size and signature
     * checks.
     */
    private fun MultipartBody.Part.bytes() = Buffer().also { body.writeTo(it) }.readByteArray()

    @Test
    fun aSessionRunsFromTheInfoDialogToSuccessAndTheNextScreenWithTheArtifactsHeld() {
        val sdk = startSession()
        sdk.waitForTask(Localization.dictionary.liveness_actions_smileCommand)
        cameraShows("smile")
        // Three frames, matching framesPerTask on the server, finish the smile task.
        ShadowCameraView.deliverFrames(3)
        sdk.waitForStatus(Localization.dictionary.global_shared_wellDone)
        assertEquals(Localization.dictionary.liveness_session_success, sdk.text(R.id.tvDescription))

        val repository = GetIDFactory.di!!.repository.livenessRepository
        val video = repository.getLivenessVideo()!!.bytes()
        val fullFace = repository.getLivenessFullFace()!!.bytes()
        // The server got exactly three frames, and the video's size is three full-face sizes, one
        // per frame.
        assertEquals(3, liveness.framesReceived.get())
        assertEquals(3 * fullFace.size, video.size)
        // The signatures held must be the ones the server computes for those very bytes.
        assertEquals(liveness.signatureOf(video), repository.getLivenessVideoSignature())
        assertEquals(liveness.signatureOf(fullFace), repository.getLivenessFullFaceSignature())

        val flows = GetIDFactory.di!!.repository.flowRepository.getActiveFlows().map { it.name }
        // Any screen after LivenessCheck in the active flows is accepted as the next one.
        val after = flows.drop(flows.indexOf(Screens.LivenessCheck.screenKey) + 1)
        sdk.click(R.id.ivStatusDialogAccept)
        sdk.waitUntil("a screen of $after") { sdk.currentFragment()?.tag in after }
    }

    @Test
    fun aFailureFromTheServerShowsItsErrorText() {
        val sdk = startSession()
        sdk.waitForTask(Localization.dictionary.liveness_actions_smileCommand)
        cameraShows(null)
        // A single frame without a face is enough for the server to fail the task.
        ShadowCameraView.deliverFrames(1)
        sdk.waitForStatus(Localization.dictionary.global_shared_error)
        assertEquals(Localization.dictionary.liveness_errors_noFace, sdk.text(R.id.tvDescription))
    }

    @Test
    fun aFrameShowingAnotherActionShowsTheWarningThenTheNextTaskIsDone() {
        val sdk = startSession()
        val words = Localization.dictionary
        sdk.waitForTask(words.liveness_actions_smileCommand)
        cameraShows("turnLeft")
        ShadowCameraView.deliverFrames(1)
        sdk.waitForStatus(words.global_session_warning)
        // The description ends with the detected action and then the expected one, separated by a
        // newline and a space.
        assertTrue(sdk.text(R.id.tvDescription).endsWith(
            "${words.liveness_session_detectedTask} ${words.liveness_actions_turnLeftActionName}\n " +
                "${words.liveness_session_expectedTask} ${words.liveness_actions_smileActionName}"
        ))

        sdk.click(R.id.ivStatusDialogAccept)
        // The SDK asks for the next task 600 ms after the warning is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        sdk.waitForTask(words.liveness_actions_turnLeftCommand)
        // The turn-left frame is still set, so three more frames finish the new task.
        ShadowCameraView.deliverFrames(3)
        sdk.waitForStatus(words.global_shared_wellDone)
    }

    private fun assertFatalScreen(sdk: SdkRun) {
        sdk.waitUntil("the fatal screen") { sdk.view<View>(R.id.clLivenessError).visibility == View.VISIBLE }
        assertEquals(Localization.dictionary.errors_verifyData_title, sdk.text(R.id.tvError))
    }

    @Test
    fun aWrongJwtShowsTheFatalScreen() {
        // The server refuses a token it did not issue, and the session ends on the fatal screen.
        assertFatalScreen(startSession(jwt = "not.issued.here"))
    }

    @Test
    fun noReachableServerShowsTheFatalScreen() {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertFatalScreen(startSession(servers = listOf("ws://127.0.0.1:$closedPort")))
    }
}
