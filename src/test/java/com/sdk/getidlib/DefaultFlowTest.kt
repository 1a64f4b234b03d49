package com.sdk.getidlib

import android.graphics.Color
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.otaliastudios.cameraview.ShadowCameraView
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.stubs.ApiServerStandIn
import com.sdk.getidlib.stubs.LivenessServerStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultFlowTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val liveness = LivenessServerStandIn(framesPerTask = 3).startAndWait()
    private var run: SdkRun? = null

    @After
    fun tearDown() {
        run?.finish()
        liveness.stop(1000)
    }

    @Test
    fun withoutFlowItemsEveryDefaultScreenIsWalkedAndOneApplicationIsSent() {
        grantCamera()
        val server = ApiServerStandIn().apply { livenessServers = listOf(liveness.url); livenessJwt = liveness.newJwt() }.start()
        val fields = arrayListOf(
            FormField("first_name", "First name", FormValueType.TEXT, CategoryType.FIRST_NAME),
            FormField("email", "Email", FormValueType.TEXT, CategoryType.EMAIL)
        )
        val sdk = SdkRun(ConfigurationPreset(formConfig = FormConfig(formFields = hashMapOf("Contact" to fields))), server = server)
            .also { run = it }

        sdk.next(Screens.Consent, R.id.cbConsent)
        sdk.click(R.id.tvAccept)
        sdk.next(Screens.SelfieGuideline, R.id.tvGuidelineNext)
        sdk.take(Screens.Selfie, null)

        sdk.waitForScreen(Screens.ChooseDocumentType)
        sdk.waitUntil("the countries") { sdk.view<RadioGroup>(R.id.radioGroup).childCount > 0 }
        sdk.view<EditSpinner>(R.id.eSField).setText("Germany")
        sdk.view<RadioGroup>(R.id.radioGroup).children.first { (it as RadioButton).hint == "id-card" }.performClick()
        sdk.click(R.id.tvAccept)
        sdk.next(Screens.FrontGuideline, R.id.tvGuidelineNext)
        sdk.take(Screens.FrontPhotoDocument, Color.BLUE)
        sdk.next(Screens.BackGuideline, R.id.tvGuidelineNext)
        sdk.take(Screens.BackPhotoDocument, Color.RED)

        sdk.waitForScreen(Screens.Form)
        val rows = sdk.view<RecyclerView>(R.id.rvFormFields)
        listOf("Ada", "ada@example.com").forEachIndexed { i, value ->
            rows.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<EditSpinner>(R.id.eSField).setText(value)
        }
        sdk.click(R.id.tvAccept)

        sdk.waitForScreen(Screens.LivenessCheck)
        sdk.waitUntil("the info dialog") { sdk.view<View>(R.id.frameLivenessInfoDialog).visibility == View.VISIBLE }
        sdk.click(R.id.ivInfoDialogAccept)
        sdk.waitUntil("the task") { sdk.view<View>(R.id.frameLivenessTaskDialog).visibility == View.VISIBLE }
        ShadowCameraView.frameFile = folder.newFile().writeFrame("smile")
        ShadowCameraView.deliverFrames(3)
        sdk.waitUntil("success") { sdk.view<View>(R.id.frameLivenessCheckStatusDialog).visibility == View.VISIBLE }
        sdk.click(R.id.ivStatusDialogAccept)

        sdk.waitForScreen(Screens.ThankYou)
        val application = server.applications.single()
        val sent = application.data.getAsJsonObject("userData").getAsJsonObject("ea").getAsJsonArray("fields")
            .associate { it.asJsonObject.get("name").asString to it.asJsonObject.get("value").asString }
        assertEquals(mapOf("consent" to "true", "first_name" to "Ada", "email" to "ada@example.com"), sent)
        assertEquals(setOf("selfie", "front", "back", "liveness-video", "liveness-full-face"), application.files.keys)
        val photos = GetIDFactory.di!!.repository.photoRepository
        assertArrayEquals(photos.selfieMediaPic!!.readBytes(), application.files["selfie"])
        assertArrayEquals(photos.frontDocumentMedia!!.readBytes(), application.files["front"])
        assertArrayEquals(photos.backDocumentMedia!!.readBytes(), application.files["back"])
        assertEquals(3 * application.files["liveness-full-face"]!!.size, application.files["liveness-video"]!!.size)
        assertEquals(sdk.activity.getString(R.string.done), sdk.view<TextView>(R.id.tvAccept).text.toString())

        sdk.click(R.id.tvAccept)
        assertTrue(sdk.activity.isFinishing)
        sdk.controller.pause().stop().destroy()
        sdk.waitUntil("on-stop at the host") { sdk.eventNames().contains("on-stop") }
    }

    private fun SdkRun.next(screen: Screens, button: Int) {
        waitForScreen(screen)
        click(button)
    }

    /** Takes a picture (with detail, or of one colour) and uses it, as the user does on the capture screen. */
    private fun SdkRun.take(screen: Screens, colour: Int?) {
        waitForScreen(screen)
        ShadowCameraView.pictureFile = folder.newFile().writePicture(colour)
        click(R.id.btnCapture)
        waitUntil("the preview") { view<View>(R.id.clPhotoPreview).visibility == View.VISIBLE }
        click(R.id.tvUsePhoto)
    }
}
