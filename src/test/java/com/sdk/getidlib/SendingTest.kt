/*
 * Tests the final send without walking the flow. Each test starts at the thank-you step and writes
 * consent, form values and photos straight into the repositories; the loading step then sends them
 * to ApiServerStandIn. The server's stored application is compared field by field and file by
 * file. A front file that is not a picture makes the server refuse, which brings up the loading
 * error view, where Try again resends and Cancel leaves.
 */
package com.sdk.getidlib

import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendingTest {

    private var run: SdkRun? = null

    @After
    fun tearDown() {
        run?.finish()
    }

    /**
     * Starts a flow of the thank-you screen alone, and puts into the repositories what the consent,
     * document, selfie and form screens would have collected, before the loading screen sends it.
     */
    private fun startWithCollectedData(front: File = fileOf("front")): SdkRun {
        val config = ConfigurationPreset(
            formConfig = FormConfig(formFields = hashMapOf(
                "Form" to arrayListOf(
                    FormField("first-name", "First name", FormValueType.TEXT),
                    FormField("proof", "Proof of address", FormValueType.FILE),
                    FormField("source", "Source", FormValueType.TEXT, value = "kiosk", isHidden = true)
                )
            )),
            thankYouConfig = ThankYouConfig(title = "All sent"),
            flowItems = listOf(FlowScreens.SCREEN_THANKS)
        )
        // GetIDFactory.di is read only after SdkRun has run setup, so the data is put in after it
        // is built.
        val sdk = SdkRun(config).also { run = it }
        val repository = GetIDFactory.di!!.repository
        repository.consentRepository.checkBoxConsentState = true
        // The field objects are set directly; the hidden source field keeps its configured value,
        // kiosk.
        val form = repository.formRepository.getFormFields()["Form"]!!
        form.first { it.name == "first-name" }.value = "Ada"
        form.first { it.name == "proof" }.file = fileOf("proof", picture = false)
        repository.photoRepository.onUpdateFrontDocumentMedia(front)
        repository.photoRepository.onUpdateBackDocumentMedia(fileOf("back"))
        repository.photoRepository.onUpdateSelfieMediaPic(fileOf("selfie"))
        return sdk
    }

    /** A picture as wide as its name is long (the server checks that pictures decode), or a file of "<name> bytes". */
    private fun fileOf(name: String, picture: Boolean = true): File = File.createTempFile(name, ".png").apply {
        // A PNG one pixel high, as wide as the name is long: 5 pixels for front, 4 for back and 6
        // for selfie, so the three files differ. A non-picture is plain text that does not decode.
        if (picture) ImageIO.write(BufferedImage(name.length, 1, BufferedImage.TYPE_INT_RGB), "png", this) else writeText("$name bytes")
        deleteOnExit()
    }

    /**
     * Order counts: consent comes first, then the text fields in config order, the hidden one
     * included. The FILE field proof is not among them.
     */
    private val collectedFields = listOf("consent" to "true", "first-name" to "Ada", "source" to "kiosk")

    /**
     * Reads userData.ea.fields as name/value pairs; the getAs calls throw if a level is missing.
     */
    private fun fieldsOf(data: JsonObject): List<Pair<String, String>> =
        data.getAsJsonObject("userData").getAsJsonObject("ea").getAsJsonArray("fields")
            .map { it.asJsonObject }.map { it.get("name").asString to it.get("value").asString }

    @Test
    fun theCollectedDataReachesTheServerThenThankYouEndsTheFlow() {
        val sdk = startWithCollectedData()
        sdk.waitForScreen(Screens.ThankYou)

        val application = sdk.server.applications.single()
        assertEquals(collectedFields, fieldsOf(application.data))
        val photos = GetIDFactory.di!!.repository.photoRepository
        assertEquals(
            mapOf("front" to photos.getFrontDocumentMedia(), "back" to photos.getBackDocumentMedia(), "selfie" to photos.selfieMediaPic)
                .mapValues { String(it.value!!.readBytes()) } + ("proof of address" to "proof bytes"),
            application.files.mapValues { String(it.value) }
        )
        assertEquals("All sent", sdk.view<TextView>(R.id.tvTitle).text.toString())
        assertEquals(sdk.activity.getString(R.string.verification_results), sdk.view<TextView>(R.id.tvShortDescription).text.toString())
        assertEquals(sdk.activity.getString(R.string.done), sdk.view<TextView>(R.id.tvAccept).text.toString())

        sdk.click(R.id.tvAccept)
        assertTrue(sdk.activity.isFinishing)
    }

    /** Starts with a front that is no picture, which the server refuses, and waits for the error view. */
    private fun startRefused(): SdkRun {
        val sdk = startWithCollectedData(front = fileOf("front", picture = false))
        sdk.waitForScreen(Screens.Loading)
        sdk.waitUntil("the error view") { sdk.view<View>(R.id.clLoadingError).visibility == View.VISIBLE }
        // Nothing is stored when the server refuses, so the retry test can expect exactly one
        // application.
        assertTrue(sdk.server.applications.isEmpty())
        return sdk
    }

    @Test
    fun aRefusedSendShowsTheErrorAndTryAgainSendsItOnce() {
        val sdk = startRefused()
        // The front is replaced with a real picture before Try again, so the second send is
        // accepted.
        GetIDFactory.di!!.repository.photoRepository.onUpdateFrontDocumentMedia(fileOf("front"))
        sdk.click(R.id.tvTryAgain)
        sdk.waitForScreen(Screens.ThankYou)
        // single() shows the refused send left no record and the retry sent exactly once.
        assertEquals(collectedFields, fieldsOf(sdk.server.applications.single().data))
    }

    @Test
    fun cancelOnTheErrorViewLeavesTheFlow() {
        val sdk = startRefused()
        sdk.click(R.id.tvCancel)
        assertTrue(sdk.activity.isFinishing)
        // Cancel leaves without sending anything more.
        assertTrue(sdk.server.applications.isEmpty())
    }
}
