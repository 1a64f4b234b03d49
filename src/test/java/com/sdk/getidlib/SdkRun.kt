/*
 * Gives the tests one way to drive the SDK under Robolectric. SdkRun sets the SDK up with a token
 * from ApiServerStandIn, builds GetIdActivity from the intent that setup started, and offers
 * waits, clicks and clock steps that run the main looper. Host events arrive through the listener
 * into a list. Tests must call finish after each run: it stops the server and resets the camera
 * and text-recognizer shadows that later tests share. The top-level helpers grant permissions,
 * hold a test MRZ and write PNG pictures for the capture screens.
 */
package com.sdk.getidlib

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.text.ShadowTextRecognizer
import com.otaliastudios.cameraview.ShadowCameraView
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverListener
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.stubs.ApiServerStandIn
import com.sdk.getidlib.stubs.LivenessServerStandIn
import com.sdk.getidlib.ui.activity.GetIdActivity
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the SDK as a host does, against the stand-in server, and drives the activity it opens.
 */
class SdkRun(
    config: ConfigurationPreset? = ConfigurationPreset(),
    locales: List<Locale>? = null,
    val server: ApiServerStandIn = ApiServerStandIn().start(),
    token: String = server.newJwt(),
) {
    /**
     * A CopyOnWriteArrayList, so eventNames can read it while the listener adds events from
     * whichever thread it is called on.
     */
    val events = CopyOnWriteArrayList<Event>()
    val controller: ActivityController<GetIdActivity>
    val activity: GetIdActivity

    init {
        val app: Application = RuntimeEnvironment.getApplication()
        GetIDFactory().setup(app, config, token, server.url, locales, object : BroadcastReceiverListener {
            override fun onReceive(event: Event) {
                events.add(event)
            }
        })
        // Building from this intent rather than a new one gives the activity whatever setup put
        // into it.
        val intent: Intent = shadowOf(app).nextStartedActivity
        // setup() takes the activity through create, start and resume, so the first screen can
        // appear once the looper runs.
        controller = Robolectric.buildActivity(GetIdActivity::class.java, intent).setup()
        activity = controller.get()
    }

    /** Runs the main looper until the condition holds, while the network answers on its threads. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Wall-clock time bounds the wait. Network replies come on other threads, and idle only
        // runs main-looper tasks that are due now.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The 10 ms sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Lets the main looper's clock run, a second at a time as a timer ticks. */
    fun seconds(count: Int) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /**
     * The fragment in R.id.container is the screen on show; its tag is the screen key that
     * waitForScreen compares.
     */
    fun currentFragment(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    fun waitForScreen(screen: Screens): Fragment {
        // A matching tag is not enough: the fragment also needs its view, or view() and click()
        // would fail in requireView.
        waitUntil("screen ${screen.screenKey}") { currentFragment()?.tag == screen.screenKey && currentFragment()?.view != null }
        return currentFragment()!!
    }

    /**
     * Searches only the current fragment's view, so ids inside dialogs are not found. An unknown
     * id gives null, which fails when the caller first uses it.
     */
    fun <T : View> view(id: Int): T = currentFragment()!!.requireView().findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        // Idling after the click runs what the click posted, so the next check sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks the document type on the choice screen, once its list is there, and accepts it. */
    fun chooseDocument(name: String) {
        waitForScreen(Screens.ChooseDocumentType)
        // The radio group is empty until its list arrives, and a lookup before then would find no
        // button.
        waitUntil("the documents") { view<RadioGroup>(R.id.radioGroup).childCount > 0 }
        // Buttons are matched by their hint, not their text; first throws if no button has that
        // hint.
        view<RadioGroup>(R.id.radioGroup).children.first { (it as RadioButton).hint == name }.performClick()
        click(R.id.tvAccept)
    }

    /** Takes the picture on the capture screen and uses it, as the user does. */
    fun take(screen: Screens, picture: File) {
        waitForScreen(screen)
        // Set before the click that triggers the capture.
        ShadowCameraView.pictureFile = picture
        click(R.id.btnCapture)
        // Waiting for the preview makes sure the capture has finished before the photo is used.
        waitUntil("the preview") { view<View>(R.id.clPhotoPreview).visibility == View.VISIBLE }
        click(R.id.tvUsePhoto)
    }

    /**
     * A common event gives its name, and a screen event gives step:phase, such as liveness:opened.
     * A screen event with null fields reads null:null.
     */
    fun eventNames(): List<String> = events.map { it.eventCommon?.event ?: "${it.eventScreen?.step}:${it.eventScreen?.stepPhase}" }

    /** Leaves the flow as the user does, so the host hears "on-stop", then stops the server. */
    fun finish() {
        // A test may already have destroyed the activity, as StartTest does, so the lifecycle is
        // run down only once.
        if (!activity.isDestroyed) {
            activity.finish()
            controller.pause().stop().destroy()
        }
        // Idling runs what the teardown posted, such as on-stop, before the server it goes to is
        // stopped.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        // Robolectric runs no @Resetter of the shadows robolectric.properties lists.
        ShadowCameraView.resetCamera()
        ShadowTextRecognizer.reset()
    }
}

/** Grants the camera, and any more permissions named, as the user does when the SDK asks. */
fun grantCamera(vararg more: String) =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, *more)

/** A passport's machine-readable zone, made up, with check digits by the ICAO 9303 7-3-1 rule. */
val PASSPORT_MRZ = listOf(
    "P<DEUBRIGHTWATER<<ELOISE<JUNE<<<<<<<<<<<<<<<",
    "C7R4X92K13DEU8704153F3109225<<<<<<<<<<<<<<06"
)

/** Writes a PNG picture into this file: one colour all over, or without a colour noise over a grey gradient. */
fun File.writePicture(colour: Int? = null, width: Int = 480, height: Int = 640): File {
    val random = Random(1)
    // i / width is the pixel's row, and times 200 / height maps rows onto 0..199, with 0..39 of
    // noise added. For example, at 480 x 640, i = 480 * 320 is row 320, and 320 * 200 / 640 = 100
    // gives grey 100..139. Seed 1 makes the noise the same on every run.
    return writePixels(width, height) { i -> colour ?: grey(i / width * 200 / height + random.nextInt(40)) }
}

/** Writes a 16 x 12 frame of a face doing action, by the liveness stand-in's rule: noise, the action's band of rows bright. */
fun File.writeFrame(action: String): File =
    writePixels(16, 12) { i -> grey(i % 40 + if (i / 16 / 3 == LivenessServerStandIn.TASKS.indexOf(action)) 200 else 0) }

/**
 * The level must fit 0..255. writePicture stays at or below 238 and writeFrame at or below 239.
 */
private fun grey(level: Int) = Color.rgb(level, level, level)

private fun File.writePixels(width: Int, height: Int, pixel: (Int) -> Int): File = apply {
    // IntArray(size, pixel) calls pixel for each index in row-major order, which is the order
    // createBitmap reads the colours.
    val bitmap = Bitmap.createBitmap(IntArray(width * height, pixel), width, height, Bitmap.Config.ARGB_8888)
    // PNG is lossless, so the quality argument has no effect; use closes the stream.
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
