/*
 * These Robolectric tests cover document capture with the camera and text recognition shadowed.
 * ShadowCameraView.pictureFile supplies what a capture returns, and ShadowTextRecognizer.linesFor
 * decides the lines read from a bitmap. start builds a flow of document then form, records each
 * screen tag in shown on back stack changes, and waits for the country list. Pictures are one
 * colour all over, so the recognizer can tell the sides apart by a single pixel.
 */
package com.sdk.getidlib

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.RadioGroup
import com.google.android.gms.vision.text.ShadowTextRecognizer
import com.otaliastudios.cameraview.ShadowCameraView
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.CategoryType
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DocumentTest {

    @get:Rule
    val folder = TemporaryFolder()

    private var run: SdkRun? = null
    /**
     * The back stack listener in start fills this list. A tag can appear more than once, hence
     * distinct in the checks.
     */
    private val shown = mutableListOf<String>()

    @After
    fun tearDown() {
        run?.finish()
    }

    @Test
    fun twoSidedDocumentIsTakenOnBothSidesAndItsMrzFillsTheForm() {
        val sdk = start()
        // With a country typed but no document type chosen, Next stays disabled.
        sdk.view<EditSpinner>(R.id.eSField).setText("Germany")
        assertFalse(sdk.view<View>(R.id.tvAccept).isEnabled)
        sdk.chooseDocument("id-card")
        sdk.to(Screens.FrontGuideline, R.id.tvGuidelineNext)
        // Leaving while the picture is made drops it, and its loading.
        sdk.waitForScreen(Screens.FrontPhotoDocument)
        ShadowCameraView.pictureFile = picture(Color.BLUE)
        // The capture is started and then the screen is left at once, before the picture is
        // handled.
        sdk.click(R.id.btnCapture)
        sdk.activity.onBackPressed()
        sdk.to(Screens.FrontGuideline, R.id.tvGuidelineNext)
        // The activity's progress view must reach GONE even though the abandoned capture never
        // finished.
        sdk.waitUntil("the loading gone") { sdk.activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        sdk.take(Screens.FrontPhotoDocument, picture(Color.BLUE))
        sdk.to(Screens.BackGuideline, R.id.tvGuidelineNext)
        // The back of the card carries its machine readable zone.
        ShadowTextRecognizer.linesFor = { if (it.getPixel(it.width / 2, it.height / 2) == Color.RED) TD1 else emptyList() }
        sdk.take(Screens.BackPhotoDocument, picture(Color.RED))

        val di = GetIDFactory.di!!.repository
        val flows = di.flowRepository.getActiveFlows()
        // The screen after BackPhotoDocument is read from the active flows, so the test does not
        // fix which screen follows.
        val next = flows[flows.indexOfFirst { it.name == Screens.BackPhotoDocument.screenKey } + 1].name
        sdk.waitUntil("the screen after the back side") { sdk.currentFragment()?.tag == next }
        assertNotNull(BitmapFactory.decodeFile(di.photoRepository.getFrontDocumentMedia()!!.path))
        assertNotNull(BitmapFactory.decodeFile(di.photoRepository.getBackDocumentMedia()!!.path))
        // Fields of all forms are flattened and keyed by category, so the checks do not depend on
        // form names.
        val form = di.formRepository.getFormFields().values.flatten().associateBy { it.category }
        assertEquals("ANNA LENA", form.getValue(CategoryType.FIRST_NAME).value)
        assertEquals("SCHMIDT", form.getValue(CategoryType.LAST_NAME).value)
        // The birth date is kept in the six-digit form it has in the zone, not reformatted.
        assertEquals("880523", form.getValue(CategoryType.DATE_OF_BIRTH).value)
    }

    /** Natively drawn, so a picture that does not decode gives no bitmap. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun passportHasOneSideAndSkipsTheBack() {
        val sdk = start(DesignColorSchema(primaryColorHex = "#FF5722"))
        sdk.chooseDocument("passport")
        sdk.to(Screens.PassportGuideline, R.id.tvGuidelineNext)
        // A picture that does not decode is no picture: the screen stays for another.
        sdk.waitForScreen(Screens.FrontPhotoDocument)
        ShadowCameraView.pictureFile = folder.newFile().apply { writeBytes(byteArrayOf(1, 2, 3)) }
        sdk.click(R.id.btnCapture)
        // The toast carries the raw message the SDK gives for a picture that yields no bitmap.
        sdk.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "bitmap == null" }
        // No preview opens, so the user stays on the capture screen.
        assertEquals(View.GONE, sdk.view<View>(R.id.clPhotoPreview).visibility)
        // After the app was left and come back to, the picture is read once.
        var reads = 0
        ShadowTextRecognizer.linesFor = { reads++; emptyList() }
        // reads counts every recognizer call across this lifecycle round trip and the capture that
        // follows.
        sdk.controller.pause().stop().restart().resume()
        sdk.take(Screens.FrontPhotoDocument, picture(Color.BLUE))

        sdk.waitForScreen(Screens.Form)
        val photos = GetIDFactory.di!!.repository.photoRepository
        assertNotNull(photos.getFrontDocumentMedia())
        assertNull(photos.getBackDocumentMedia())
        // A passport skips BackGuideline and BackPhotoDocument, so shown, with repeats removed,
        // holds exactly these four screens in order.
        assertEquals(listOf(Screens.ChooseDocumentType, Screens.PassportGuideline, Screens.FrontPhotoDocument, Screens.Form)
            .map { it.screenKey }, shown.distinct())
        assertEquals(1, reads)
    }

    /** A flow whose form follows the document, so the MRZ is read; the phone's country is offered first. */
    private fun start(design: DesignColorSchema? = null): SdkRun {
        // Camera permission is granted before the activity starts, since the capture screens
        // follow.
        grantCamera()
        val sdk = SdkRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_FORM), design = design))
            .also { run = it }
        // The listener is registered before waiting for the first screen, so ChooseDocumentType is
        // recorded too.
        sdk.activity.supportFragmentManager.addOnBackStackChangedListener { sdk.currentFragment()?.tag?.let { shown.add(it) } }
        sdk.waitForScreen(Screens.ChooseDocumentType)
        // The test waits for the radio group to fill, since a choice made before the countries
        // appear finds nothing to select.
        sdk.waitUntil("the countries") { sdk.view<RadioGroup>(R.id.radioGroup).childCount > 0 }
        return sdk
    }

    /**
     * It waits for the screen first, because the next button exists only in that screen's layout.
     */
    private fun SdkRun.to(screen: Screens, next: Int) {
        waitForScreen(screen)
        click(next)
    }

    /**
     * Each call makes a new file, so repeated pictures never share a path.
     */
    private fun picture(colour: Int): File = folder.newFile().writePicture(colour)

    private companion object {
        // Made up, with check digits by the ICAO 9303 7-3-1 rule.
        val TD1 = listOf(
            "IDD<<C01X7KP426<<<<<<<<<<<<<<<",
            "8805234F3201141D<<<<<<<<<<<<<8",
            "SCHMIDT<<ANNA<LENA<<<<<<<<<<<<"
        )
    }
}
