/*
 * These Robolectric tests cover the interactive document step, where pictures come from the
 * gallery or the camera and each side is checked. Every picture is a single-colour PNG, and the
 * server's answer depends on that colour. pick answers the picker intent with such a file and
 * idles the looper, and waitForDialog polls the latest dialog for a title among its texts. start
 * turns on the interactive step and the gallery, and can limit documents and countries.
 */
package com.sdk.getidlib

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.vision.text.ShadowTextRecognizer
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.ui.features.document_type.PickImageDialogFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InteractiveDocumentTest {

    private var run: SdkRun? = null

    @After
    fun tearDown() {
        run?.finish()
    }

    @Test
    fun galleryFrontAndBackAreCheckedAcceptedAndTheFlowGoesOn() {
        // The back side row is hidden until a front shows that the document has two sides.
        val sdk = start().openGallery()
        assertEquals(View.GONE, sdk.view<View>(R.id.llBackSide).visibility)

        sdk.pick(R.id.tvPickFront, ID_CARD_FRONT)
        // A picked id card front makes the back required: its row appears and Accept stays
        // disabled.
        sdk.waitUntil("the back side asked for") { sdk.view<View>(R.id.llBackSide).visibility == View.VISIBLE }
        assertFalse(sdk.view<View>(R.id.tvAccept).isEnabled)

        sdk.pick(R.id.tvPickBack, ID_CARD_BACK)
        // Once both sides are checked, the repository holds the recognised country and document
        // type.
        sdk.waitUntil("accept enabled") { sdk.view<View>(R.id.tvAccept).isEnabled }
        val documents = GetIDFactory.di!!.repository.documentTypeRepository
        assertEquals("DEU", documents.getCountry().countryCode)
        assertEquals("id-card", documents.getDocument().name)

        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.ThankYou)
        // The upload must contain both sides, under the keys front and back.
        assertTrue(sdk.server.applications.single().files.keys.containsAll(listOf("front", "back")))
    }

    @Test
    fun cameraFrontWithoutItsBackAsksForTheBackAndTheFlowGoesOn() {
        // Camera permission is granted before start, because the camera branch opens the capture
        // screens.
        grantCamera()
        val sdk = start()
        sdk.click(R.id.tvPickDocumentFromCamera)
        sdk.waitForScreen(Screens.FrontGuideline)
        sdk.click(R.id.tvGuidelineNext)
        // Camera pictures get the same check, so the id card front leads on to the back guideline.
        sdk.take(Screens.FrontPhotoDocument, picture(ID_CARD_FRONT))
        sdk.waitForScreen(Screens.BackGuideline)
        sdk.click(R.id.tvGuidelineNext)
        sdk.take(Screens.BackPhotoDocument, picture(ID_CARD_BACK))
        sdk.waitForScreen(Screens.ThankYou)
        assertTrue(sdk.server.applications.single().files.keys.containsAll(listOf("front", "back")))
    }

    @Test
    fun unknownSidesShowItsErrorDialog() {
        val sdk = start().openGallery()
        sdk.pick(R.id.tvPickFront, UNKNOWN)
        // A colour that no sample has brings the no-document dialog, and nothing is accepted.
        sdk.waitForDialog(Localization.dictionary.document_badPhoto_noDocument)
        assertFalse(sdk.view<View>(R.id.tvAccept).isEnabled)
    }

    @Test
    fun aDocumentTypeTheCountryLacksOrACountryNotAcceptedIsRefused() {
        // Documents are limited to passport and id-card, and countries to LT and US.
        val sdk = start(listOf("passport", "id-card"), listOf("LT", "US")).openGallery()
        // Each of these two picks must be refused with the same dialog.
        for (document in listOf(VOTER_CARD, PASSPORT)) {
            sdk.pick(R.id.tvPickFront, document)
            sdk.waitForDialog(Localization.dictionary.document_errors_unacceptableDocumentType)
            // The dialog is dismissed because waitForDialog matches only a showing dialog, so the
            // next pass cannot be satisfied by this one.
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertFalse(sdk.view<View>(R.id.tvAccept).isEnabled)
    }

    @Test
    fun aBackPickedAsTheFrontIsKeptAsTheBackSoTheFrontPickedNextCompletesIt() {
        val sdk = start().openGallery()
        // A back given to the front button is kept as the back, so the back row shows while the
        // front is still missing.
        sdk.pick(R.id.tvPickFront, ID_CARD_BACK)
        sdk.waitUntil("the back side shown") { sdk.view<View>(R.id.llBackSide).visibility == View.VISIBLE }
        // The front button is used again; with the back already kept, this completes the pair.
        sdk.pick(R.id.tvPickFront, ID_CARD_FRONT)
        sdk.waitUntil("accept enabled") { sdk.view<View>(R.id.tvAccept).isEnabled }
    }

    @Test
    fun withTheMrzRequiredAGalleryPassportHasItsMrzReadAndGoesToItsChip() {
        // NFC is reported present, so a passport with a read MRZ goes on to the chip screen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Every picture is recognised as PASSPORT_MRZ.
        ShadowTextRecognizer.linesFor = { PASSPORT_MRZ }
        // The form follows the document, so this flow needs the MRZ read.
        val sdk = start(flow = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_FORM)).openGallery()
        sdk.pick(R.id.tvPickFront, PASSPORT)
        sdk.waitUntil("accept enabled") { sdk.view<View>(R.id.tvAccept).isEnabled }
        // The document number is taken from the recognised lines.
        assertEquals("C7R4X92K1", GetIDFactory.di!!.repository.documentTypeRepository.getMrzRecord()!!.documentNumber)
        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.Nfc)
    }

    @Test
    fun withoutTheInteractiveStepTheChoiceDialogOpensTheGalleryAndAOneSidedPickGoesOn() {
        // interactiveDocumentStep is left unset, so the document type is chosen first and a dialog
        // then offers the picture sources.
        val config = ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(allowDocumentPhotosFromGallery = true)
        )
        val sdk = SdkRun(config).also { run = it }
        sdk.chooseDocument("passport")
        // The choice dialog is the only child fragment of the current screen.
        val dialog = sdk.currentFragment()!!.childFragmentManager.fragments.single() as PickImageDialogFragment
        dialog.requireView().findViewById<View>(R.id.document_image_library).performClick()

        sdk.waitForScreen(Screens.LibraryPhotoDocument)
        // Without the interactive step no server reads the picture: one side is enough for a passport.
        sdk.pick(R.id.tvPickFront, UNKNOWN)
        // Accept is enabled even for an UNKNOWN colour, which shows that no check was made.
        assertTrue(sdk.view<View>(R.id.tvAccept).isEnabled)
        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.ThankYou)
    }

    @Test
    fun aFlowWithoutTheDocumentStartsWithoutThePickStep() {
        // The test waits for Consent rather than the pick screen, because the flow has no document
        // step.
        start(flow = listOf(FlowScreens.SCREEN_CONSENT), first = Screens.Consent)
        // The active flows are the configured screen followed by Loading, with no pick step added.
        assertEquals(listOf(Screens.Consent, Screens.Loading).map { it.screenKey },
            GetIDFactory.di!!.repository.flowRepository.getActiveFlows().map { it.name })
    }

    /** Starts a flow with the interactive step and the gallery allowed, up to the source choice. */
    private fun start(
        acceptableDocumentTypes: List<String>? = null,
        acceptableCountries: List<String>? = null,
        flow: List<FlowScreens> = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
        first: Screens = Screens.PickDocumentImage
    ): SdkRun {
        val config = ConfigurationPreset(
            flowItems = flow,
            countryDocumentConfig = CountryDocumentConfig(
                acceptableCountries = acceptableCountries,
                acceptableDocumentTypes = acceptableDocumentTypes,
                interactiveDocumentStep = true,
                allowDocumentPhotosFromGallery = true
            )
        )
        val sdk = SdkRun(config).also { run = it }
        // first defaults to PickDocumentImage, the screen where the picture source is chosen.
        sdk.waitForScreen(first)
        return sdk
    }

    /**
     * It returns the same run, so calls can chain after start.
     */
    private fun SdkRun.openGallery(): SdkRun = apply {
        click(R.id.tvPickDocumentFromGallery)
        waitForScreen(Screens.LibraryPhotoDocument)
    }

    /**
     * The name carries the colour in hex, e.g. ID_CARD_FRONT gives picture-ff2f6db5.png, so one
     * colour maps to one cache file, rewritten on each call.
     */
    private fun picture(colour: Int): File =
        File(RuntimeEnvironment.getApplication().cacheDir, "picture-${Integer.toHexString(colour)}.png").writePicture(colour, 64, 40)

    /** Answers the gallery picker the button opens with a picture of one colour all over. */
    private fun SdkRun.pick(button: Int, colour: Int) {
        click(button)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The gallery pick must ask for any image through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(colour))))
        // Idling lets the SDK handle the picked file before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun SdkRun.waitForDialog(title: String) = waitUntil("the dialog \"$title\"") {
        // Only a dialog that is still showing counts, so one dismissed earlier cannot satisfy a
        // later wait.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).contains(title) } == true
    }

    /**
     * This collects TextView texts depth-first, since a dialog's title sits somewhere inside its
     * decor view.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        // Colours of stubs/data/document-samples.json, and one no sample has.
        const val ID_CARD_FRONT = 0xFF2F6DB5.toInt()
        const val ID_CARD_BACK = 0xFF9DC3E6.toInt()
        const val PASSPORT = 0xFF7B1E2B.toInt()
        const val VOTER_CARD = 0xFF2E7D32.toInt()
        const val UNKNOWN = 0xFF808080.toInt()
    }
}
