/*
 * These Robolectric tests cover the consent and form screens through SdkRun. Each test starts the
 * SDK with a ConfigurationPreset built by start and waits for a screen by its Screens key. It then
 * works the views and checks the repositories behind GetIDFactory.di or what the server received.
 * Form rows live in a RecyclerView, so row scrolls a position into sight and flushes the main
 * looper before a field is used. Dialogs, popups and pickers opened by touches are reached through
 * Robolectric shadows.
 */
package com.sdk.getidlib

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentFormTest {

    private var run: SdkRun? = null

    @After
    fun tearDown() {
        // run is null when start was never called, and the ?. call then skips cleanup.
        run?.finish()
    }

    @Test
    fun nextGoesOnOnlyOnceConsentIsTicked() {
        // The flow has three screens, so accepting consent has a form to move on to.
        val sdk = start(PERSONAL, FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS)
        sdk.waitForScreen(Screens.Consent)
        // Accept starts disabled, and clicking it must not leave the consent screen.
        assertFalse(sdk.view<View>(R.id.tvAccept).isEnabled)
        sdk.click(R.id.tvAccept)
        // The fragment tag equals the screen key, so an unchanged tag shows that the click did not
        // navigate.
        assertEquals(Screens.Consent.screenKey, sdk.currentFragment()?.tag)

        sdk.click(R.id.cbConsent)
        // The tick is recorded in the consent repository, not only in the checkbox.
        assertTrue(GetIDFactory.di!!.repository.consentRepository.checkBoxConsentState)
        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.Form)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backReturnsToTheFirstScreenAndWithOneLeftEndsTheFlow() {
        // With only two screens, consent is the first one, so a second back press finishes the
        // activity.
        val sdk = start(CONTACT, FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_FORM)
        sdk.waitForScreen(Screens.Consent)
        sdk.click(R.id.cbConsent)
        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.Form)
        val toolbar = sdk.activity.supportActionBar!!
        assertTrue(toolbar.isShowing)
        // The form screen's toolbar title is the form's name, which is the key given in
        // formFields.
        assertEquals(CONTACT, toolbar.title)

        sdk.activity.onBackPressed()
        sdk.waitForScreen(Screens.Consent)
        sdk.activity.onBackPressed()
        assertTrue(sdk.activity.isFinishing)
        // Driving the controller to destroy lets the host receive on-stop, which SdkRun records
        // among its event names.
        sdk.controller.pause().stop().destroy()
        sdk.waitUntil("on-stop at the host") { sdk.eventNames().contains("on-stop") }
    }

    @Test
    fun valuesFilledInStayInTheFormRepository() {
        // Field positions follow the PERSONAL list in start: 0 first name, 1 email, 2 date, 3
        // country, 4 file.
        val sdk = start(PERSONAL, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS)
        sdk.waitForScreen(Screens.Form)
        field(sdk, 0).setText("Anne-Marie")
        field(sdk, 1).setText("anne@example.com")

        // The date field opens a DatePickerDialog on touch instead of taking typed text.
        touch(field(sdk, 2))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Months are zero-based in updateDate, so 0 is January, and the stored value reads
            // 1990-01-31.
            updateDate(1990, 0, 31)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        touch(field(sdk, 3))
        // The country choices appear in a popup list, so the item is found by its text, not by a
        // fixed index.
        val countries = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val lithuania = (0 until countries.adapter.count).first { countries.adapter.getItem(it) == "Lithuania" }
        countries.performItemClick(null, lithuania, lithuania.toLong())

        touch(field(sdk, 4))
        // The file field starts a document picker for a result. The test answers it with a PNG
        // written to the cache.
        val picker = shadowOf(sdk.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "proof.png")
        // An 8 by 8 bitmap keeps the file tiny while still being a real PNG.
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(sdk.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The looper is idled so the picker result is handled before the repository is read.
        shadowOf(Looper.getMainLooper()).idle()

        // Fields are stored per form name, in the configured order. The file field's value is the
        // file name, and its file has the same bytes as the pick.
        val stored = GetIDFactory.di!!.repository.formRepository.getFormFields()[PERSONAL]!!
        assertEquals(
            listOf("Anne-Marie", "anne@example.com", "1990-01-31", "Lithuania", "proof.png"),
            stored.map { it.value }
        )
        assertTrue(stored[4].file!!.readBytes().contentEquals(picked.readBytes()))
        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.ThankYou)
        // The server holds the upload under "proof of address", and those bytes must match the
        // picked file.
        assertTrue(sdk.server.applications.single().files["proof of address"]!!.contentEquals(picked.readBytes()))
    }

    @Test
    fun aBadEmailBlocksNextWithItsError() {
        // CONTACT falls to the else branch of start, so the form has only an email field, at
        // position 0.
        val sdk = start(CONTACT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS)
        sdk.waitForScreen(Screens.Form)
        field(sdk, 0).setText("anne@example")
        sdk.click(R.id.tvAccept)
        // With "anne@example" rejected, the screen stays and the field's TextInputLayout shows the
        // message.
        assertEquals(Screens.Form.screenKey, sdk.currentFragment()?.tag)
        assertEquals("Email is not valid", layout(sdk, 0).error)

        // Correcting the text is enough; no other step is needed before Next works again.
        field(sdk, 0).setText("anne@example.com")
        sdk.click(R.id.tvAccept)
        sdk.waitForScreen(Screens.ThankYou)
    }

    @Test
    fun rowsReusedWhileScrollingKeepTheirOwnFieldAndADottedDateIsRead() {
        // A design without text or background colour leaves the country list's colours as they are.
        val sdk = start(LONG, FlowScreens.SCREEN_FORM, design = DesignColorSchema(primaryColorHex = "#FF5722"))
        sdk.waitForScreen(Screens.Form)
        // The value 31.01.1990 given in start is shown as 1990-01-31, so a dotted date is read and
        // reformatted when the row is bound.
        assertEquals("1990-01-31", field(sdk, 1).text.toString())
        val list = sdk.view<RecyclerView>(R.id.rvFormFields)
        // Scrolling far past the end makes the holders first used by the email, date, file and
        // country rows show notes.
        list.scrollBy(0, 10_000)
        shadowOf(Looper.getMainLooper()).idle()
        // The rows of the email, date, file and country fields now show notes: no email check, no file.
        for (row in list.children) {
            // Text typed into each visible row must reach only that row's note field.
            row.findViewById<EditSpinner>(R.id.eSField).setText("Anne")
            assertNull(row.findViewById<TextInputLayout>(R.id.textInputLayout).error)
            assertEquals(View.GONE, row.findViewById<View>(R.id.file_description).visibility)
        }
        val stored = GetIDFactory.di!!.repository.formRepository.getFormFields()[LONG]!!
        // The last childCount stored values must all be Anne. For example, with 24 fields and 8
        // visible rows, notes at positions 16 to 23 must hold it; a write landing on an earlier
        // field breaks this.
        assertEquals(List(list.childCount) { "Anne" }, stored.takeLast(list.childCount).map { it.value })
    }

    /**
     * The form name selects one of three field lists. It is also the key under which the fields
     * are stored.
     */
    private fun start(form: String, vararg flow: FlowScreens, design: DesignColorSchema? = null): SdkRun {
        val fields = when (form) {
            PERSONAL -> arrayListOf(
                FormField("first_name", "First name", FormValueType.TEXT),
                FormField("email", "Email", FormValueType.TEXT),
                FormField("date_of_birth", "Date of birth", FormValueType.DATE),
                FormField("nationality", "Nationality", FormValueType.COUNTRY),
                FormField("proof_of_address", "Proof of address", FormValueType.FILE)
            )
            // LONG has four typed fields followed by notes 1 to 20, 24 rows in all, which is more
            // than fit on screen.
            LONG -> arrayListOf(
                FormField("email", "Email", FormValueType.TEXT),
                FormField("date_of_birth", "Date of birth", FormValueType.DATE, value = "31.01.1990"),
                FormField("proof_of_address", "Proof of address", FormValueType.FILE),
                FormField("nationality", "Nationality", FormValueType.COUNTRY)
            ).apply { (1..20).forEach { add(FormField("note_$it", "Note $it", FormValueType.TEXT)) } }
            else -> arrayListOf(FormField("email", "Email", FormValueType.TEXT))
        }
        // Only the screens passed in flow are configured, and design stays null unless a test sets
        // one.
        val config = ConfigurationPreset(formConfig = FormConfig(formFields = hashMapOf(form to fields)), flowItems = flow.toList(), design = design)
        // The run is stored before returning, so tearDown finishes it even if the test fails right
        // after.
        return SdkRun(config).also { run = it }
    }

    /** The row at position, scrolled into sight. */
    private fun row(sdk: SdkRun, position: Int): View {
        val list = sdk.view<RecyclerView>(R.id.rvFormFields)
        // scrollToPosition lays out only when the looper runs. Without idling,
        // findViewHolderForAdapterPosition could find no holder and the !! would throw.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * eSField is the input of every row, whatever the field's type.
     */
    private fun field(sdk: SdkRun, position: Int): EditSpinner = row(sdk, position).findViewById(R.id.eSField)

    private fun layout(sdk: SdkRun, position: Int): TextInputLayout = row(sdk, position).findViewById(R.id.textInputLayout)

    private fun touch(view: View) {
        // A down and then an up at (1, 1) in the view's own coordinates makes a tap, so touch
        // listeners fire as well as clicks.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        // Idling makes the dialog, popup or picker that the tap opens exist before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        /**
         * These names are keys in formFields and the values that start switches on.
         */
        const val PERSONAL = "Personal data"
        const val CONTACT = "Contact"
        const val LONG = "Notes"
    }
}
