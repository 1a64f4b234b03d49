package com.sdk.getidlib.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sdk.getidlib.R
import com.sdk.getidlib.stubs.ApiServerStandIn
import com.sdk.getidlib.ui.activity.GetIdActivity
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the example host under Robolectric against the stand-in server, prints the screen the
 * SDK reaches with its texts and saves a screenshot to target/example-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleStart {

    @Test
    fun start() {
        // The key given here must match the x-api-key header of the token request below.
        val server = ApiServerStandIn(apiKey = "example-api-key").start()
        // The host's backend asks the server for a token with its API key.
        val tokenRequest = Request.Builder().url("${server.url}/sdk/v1/token")
            .header("x-api-key", "example-api-key").post("{}".toRequestBody()).build()
        // A response without a body or without a "token" field throws here and fails the test.
        val token = OkHttpClient().newCall(tokenRequest).execute().use { JSONObject(it.body!!.string()).getString("token") }

        val host = Robolectric.buildActivity(
            ExampleHostActivity::class.java,
            Intent().putExtra("url", server.url).putExtra("token", token)
        ).setup().get()
        // Robolectric records the intent the host started instead of running it, so the SDK
        // activity has to be built from that intent by hand.
        val sdkIntent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(GetIdActivity::class.java, sdkIntent).setup().get()

        // Polls for up to 10 seconds until the container holds a fragment with a view; idling the
        // main looper runs posted work, and the short sleep gives background threads time.
        val end = System.currentTimeMillis() + 10_000
        while (activity.supportFragmentManager.findFragmentById(R.id.container)?.view == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the wait timed out, screen is null and the printed tag and class read "null".
        val screen = activity.supportFragmentManager.findFragmentById(R.id.container)
        println("Screen reached: ${screen?.tag} (${screen?.javaClass?.simpleName})")
        texts(activity.window.decorView).forEach { println("  text: $it") }

        val root = activity.window.decorView
        // The window is measured exactly at 1080 by 1920 and laid out before drawing so every view
        // has a size to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its target folder must already exist
        // or opening the stream throws.
        val file = File("target/example-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.stop()
    }

    /**
     * Collects non-blank TextView texts depth first in child order; a view that is invisible or
     * gone hides its whole subtree, and a blank or null text is dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
