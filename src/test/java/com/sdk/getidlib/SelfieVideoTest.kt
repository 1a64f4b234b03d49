/*
 * Tests the selfie and video-recording steps end to end. A detailed picture passes the face check,
 * is previewed, used and uploaded as selfie, while a flat grey picture is turned away with a
 * toast. A recording is capped by the server's limit, previewed through a MediaPlayer, retaken,
 * used and uploaded as selfie-video. Camera and microphone are granted before each test, and
 * captured content comes from files handed to ShadowCameraView. SdkRun.finish in tearDown stops
 * the server and resets those camera files.
 */
package com.sdk.getidlib

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.otaliastudios.cameraview.ShadowCameraView
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import com.sdk.getidlib.stubs.ApiServerStandIn
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SelfieVideoTest {

    @get:Rule
    val folder = TemporaryFolder()

    private var run: SdkRun? = null

    @Before
    fun grantCameraAndMicrophone() {
        // Granted before any SdkRun is built, so the SDK finds both permissions already held.
        grantCamera(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        run?.finish()
    }

    @Test
    fun aSelfieWithAFaceIsCheckedShownUsedAndSent() {
        val sdk = SdkRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_SELFIE, FlowScreens.SCREEN_THANKS)))
            .also { run = it }
        sdk.waitForScreen(Screens.SelfieGuideline)
        sdk.click(R.id.tvGuidelineNext)
        // detailed = true gives noise over a gradient, which the face check accepts; the next test
        // shows that a flat picture is refused.
        sdk.capture(picture(detailed = true))

        sdk.waitUntil("the preview") { sdk.view<View>(R.id.clPhotoPreview).visibility == View.VISIBLE }
        // Once the preview shows, the repository holds the saved selfie, and decoding it shows a
        // real image was written.
        val selfie = GetIDFactory.di!!.repository.photoRepository.selfieMediaPic!!
        assertNotNull(BitmapFactory.decodeFile(selfie.path))
        sdk.click(R.id.tvUsePhoto)
        sdk.waitForScreen(Screens.ThankYou)
        // The uploaded bytes equal the saved file's bytes.
        assertArrayEquals(selfie.readBytes(), sdk.server.applications.single().files["selfie"])
    }

    @Test
    fun aFlatPictureGetsTheNoFaceToastAndNoPreview() {
        // With isShowGuideline = false the selfie camera comes first, so no guideline click is
        // needed.
        val sdk = SdkRun(ConfigurationPreset(
            selfieConfig = SelfieConfig(isShowGuideline = false),
            flowItems = listOf(FlowScreens.SCREEN_SELFIE)
        )).also { run = it }
        sdk.capture(picture(detailed = false))

        sdk.waitUntil("the no-face toast") { ShadowToast.getTextOfLatestToast() == Localization.dictionary.selfie_badPhoto_noFace }
        assertEquals(View.GONE, sdk.view<View>(R.id.clPhotoPreview).visibility)
        // No selfie is kept and capture stays enabled, so the user can try again.
        assertNull(GetIDFactory.di!!.repository.photoRepository.selfieMediaPic)
        assertTrue(sdk.view<View>(R.id.btnCapture).isEnabled)
    }

    @Test
    fun aRecordingIsPreviewedRetakenUsedAndSentAsTheSelfieVideo() {
        // The server allows 3 seconds, less than the 5 the host asks for.
        val server = ApiServerStandIn().start().apply { maxVideoDuration = 3 }
        val config = ConfigurationPreset(
            videoRecordingConfig = VideoRecordingConfig("I confirm my identity", maxDurationSeconds = 5),
            flowItems = listOf(FlowScreens.SCREEN_VIDEO_RECORDING, FlowScreens.SCREEN_THANKS)
        )
        val sdk = SdkRun(config, server = server).also { run = it }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player reports a 3000 ms length with a preparation delay of 0, so it reaches
        // PREPARED as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Each created player is collected, and last() is the one for the latest preview.
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        // Fixed-seed bytes make the file the camera hands back; the saved video is later compared
        // with it byte for byte.
        ShadowCameraView.videoFile = folder.newFile().apply { writeBytes(Random(7).nextBytes(4096)) }

        sdk.record()
        assertEquals("I confirm my identity", sdk.view<TextView>(R.id.tvReadableText).text.toString())
        // Starting from 0:03, the server's 3 s rather than the host's 5, two one-second ticks
        // leave 0:01 while the recording screen is still shown.
        sdk.seconds(2)
        assertEquals("0:01", sdk.view<TextView>(R.id.tvRemainingTime).text.toString())
        assertEquals(Screens.VideoRecording.screenKey, sdk.currentFragment()!!.tag)
        // The third tick reaches the limit, the recording ends and the preview opens.
        sdk.seconds(1)
        sdk.waitForScreen(Screens.VideoRecordingPreview)
        val videos = GetIDFactory.di!!.repository.videoRecordingRepository
        // The preview's player was given the saved video's path.
        assertEquals(DataSource.toDataSource(videos.video!!.absolutePath), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.last().state)

        sdk.click(R.id.tvRetake)
        sdk.waitForScreen(Screens.VideoRecording)
        // Retake clears the saved video before a new one is recorded.
        assertNull(videos.video)
        sdk.record()
        // A second tap on record stops the recording before the 3 s run out.
        sdk.click(R.id.btnRecord)
        sdk.waitForScreen(Screens.VideoRecordingPreview)
        assertArrayEquals(ShadowCameraView.videoFile!!.readBytes(), videos.video!!.readBytes())

        sdk.click(R.id.tvUseVideo)
        assertEquals(View.VISIBLE, sdk.view<View>(R.id.clVideoRecordingFinish).visibility)
        // Back in the app, the preview's surface is made anew; its player is gone.
        val surface = shadowOf(sdk.view<SurfaceView>(R.id.ivPreviewVideo)).fakeSurfaceHolder
        // Firing surfaceCreated on every registered callback does by hand what the system does
        // when the surface comes back.
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        sdk.click(R.id.tvVideoRecordedFinishNext)
        sdk.waitForScreen(Screens.ThankYou)
        assertArrayEquals(videos.video!!.readBytes(), server.applications.single().files["selfie-video"])
    }

    /**
     * Unlike SdkRun.take, this only taps capture; each test then checks the preview or the toast
     * itself.
     */
    private fun SdkRun.capture(picture: File) {
        waitForScreen(Screens.Selfie)
        ShadowCameraView.pictureFile = picture
        click(R.id.btnCapture)
    }

    /** Starts a recording, which the camera stand-in ends after the allowed time or on a second tap. */
    private fun SdkRun.record() {
        waitForScreen(Screens.VideoRecording)
        // Every recording starts at 0:03, so after a retake this also checks that the countdown
        // was reset.
        assertEquals("0:03", view<TextView>(R.id.tvRemainingTime).text.toString())
        click(R.id.btnRecord)
    }

    /** A face-sized picture: noise over a gradient, or one flat colour. */
    private fun picture(detailed: Boolean): File =
        folder.newFile().writePicture(if (detailed) null else Color.rgb(128, 128, 128), WIDTH, HEIGHT)

    private companion object {
        // 240 x 320 keeps the 3:4 shape of writePicture's default 480 x 640 with a quarter of the
        // pixels.
        const val WIDTH = 240
        const val HEIGHT = 320
    }
}
