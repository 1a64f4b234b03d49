/*
 * Drives a passport flow from capture into the NFC step, where RefusingChip turns down access. It
 * checks that the error view shows the failure title, that access was tried, and that no NFC
 * record is kept. It then checks that a second scan's timeout starts afresh, and that skip leads
 * on to the form. SdkRun handles startup, screen waits and looper time. The SdkRun.finish call in
 * tearDown resets the shared shadow state before the next test.
 */
package com.sdk.getidlib

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.nfc.NfcAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.vision.text.ShadowTextRecognizer
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.stubs.RefusingChip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NfcTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Kept in a field so tearDown can finish the run even when an assertion fails partway; it
     * stays null if the test failed before SdkRun was built.
     */
    private var run: SdkRun? = null

    @After
    fun tearDown() {
        run?.finish()
    }

    @Test
    fun aPassportWithItsMrzReadGoesToItsChipWhichRefusesAndSkipGoesOn() {
        val app = RuntimeEnvironment.getApplication()
        // The device is made to report NFC before the SDK is set up.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        grantCamera()
        // The form follows the document, so the MRZ is read off the photo.
        val sdk = SdkRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_FORM)))
            .also { run = it }
        sdk.chooseDocument("passport")
        sdk.waitForScreen(Screens.PassportGuideline)
        sdk.click(R.id.tvGuidelineNext)
        // Set before the capture, so the recognizer returns PASSPORT_MRZ for the photo taken next.
        ShadowTextRecognizer.linesFor = { PASSPORT_MRZ }
        sdk.take(Screens.FrontPhotoDocument, folder.newFile().writePicture(Color.BLUE))

        sdk.waitForScreen(Screens.Nfc)
        sdk.click(R.id.ivScanNfc)
        // The phone discovers the chip while the flow is in front.
        sdk.controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, RefusingChip.tag()))
        sdk.waitUntil("the error layout") { sdk.view<View>(R.id.layout_scan_nfc_error).visibility == View.VISIBLE }
        assertEquals(View.GONE, sdk.view<View>(R.id.layout_scan_nfc_success).visibility)
        // The failure's title heads the error view.
        val headline = sdk.view<ViewGroup>(R.id.layout_scan_nfc_error).getChildAt(1) as TextView
        assertEquals(Localization.dictionary.document_nfc_failureTitle, headline.text.toString())
        // Access was tried with the key from the MRZ, and nothing of the chip is kept.
        assertTrue(RefusingChip.EXTERNAL_AUTHENTICATE in RefusingChip.commands)
        assertEquals("", GetIDFactory.di!!.repository.documentTypeRepository.getNfcRecord())

        // A second scan has its own minute: the first scan's countdown does not close its dialog.
        sdk.seconds(30)
        // Tapping the error image starts the second scan 30 s after the first began.
        sdk.click(R.id.ivScanNfcError)
        sdk.seconds(31)
        // At this point 61 s have passed since the first scan, past its minute, yet the single
        // child fragment, the scan dialog, is still shown.
        assertTrue(sdk.currentFragment()!!.childFragmentManager.fragments.single().isVisible)
        sdk.seconds(30)
        // Only now, 61 s into the second scan, does the timeout toast appear.
        assertEquals("Session timeout", ShadowToast.getTextOfLatestToast())

        // Skip on the error view moves past the NFC step with no record.
        sdk.click(R.id.tvSkipNfcError)
        sdk.waitForScreen(Screens.Form)
    }
}
