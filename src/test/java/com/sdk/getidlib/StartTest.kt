/*
 * Tests how the SDK starts and ends. It checks the first screen of a given or default flow, and
 * the dictionary in the requested locale. It checks the opened event as heard by the host and the
 * server, and on-stop with GetIDFactory.di cleared after exit. It also checks the already-exists
 * error when a sent session's token is used again, and the error dialog with no screen when the
 * token is refused.
 */
package com.sdk.getidlib

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.stubs.ApiServerStandIn
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private var run: SdkRun? = null

    @After
    fun tearDown() {
        run?.finish()
    }

    @Test
    fun setupShowsTheFirstScreenOfTheFlowInTheServersLanguage() {
        val sdk = SdkRun(
            ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_LIVENESS, FlowScreens.SCREEN_THANKS)),
            locales = listOf(Locale.GERMANY)
        ).also { run = it }
        sdk.waitForScreen(Screens.LivenessCheck)
        // Read after the first screen shows, by which time the dictionary holds the German texts.
        assertEquals("Weiter", Localization.dictionary.global_shared_next)
        // take(1) checks that the first opened event is the liveness one, not merely that one
        // exists.
        assertEquals(listOf("liveness:opened"), sdk.eventNames().filter { it.endsWith(":opened") }.take(1))
        // The server gets the event over the network, so it is polled rather than checked once.
        sdk.waitUntil("the screen event at the server") { sdk.server.eventNames().contains("liveness:opened") }
    }

    @Test
    fun withoutAConfigurationTheDefaultFlowStartsWithConsent() {
        // Passing null, not the default ConfigurationPreset(), leaves the SDK to choose the flow.
        val sdk = SdkRun(config = null).also { run = it }
        sdk.waitForScreen(Screens.Consent)
        val defaultFlow = listOf(
            Screens.Consent, Screens.SelfieGuideline, Screens.Selfie, Screens.ChooseDocumentType, Screens.FrontGuideline,
            Screens.FrontPhotoDocument, Screens.Form, Screens.LivenessCheck, Screens.Loading, Screens.ThankYou
        )
        // Active flows are compared by name with the screen keys, in order.
        assertEquals(defaultFlow.map { it.screenKey }, GetIDFactory.di!!.repository.flowRepository.getActiveFlows().map { it.name })
    }

    @Test
    fun finishingTheFlowSendsOnStopAndCleansTheGraphThenAStartAgainHearsTheSessionExists() {
        val server = ApiServerStandIn().start()
        val token = server.newJwt()
        val sdk = SdkRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_THANKS)), server = server, token = token)
            .also { run = it }
        sdk.waitForScreen(Screens.ThankYou)
        sdk.activity.exit()
        // The controller runs pause, stop and destroy, which Robolectric does not do on its own
        // after exit; finish in tearDown then finds the activity destroyed and skips that part.
        sdk.controller.pause().stop().destroy()
        assertTrue(sdk.activity.isDestroyed)
        sdk.waitUntil("on-stop at the host") { sdk.eventNames().contains("on-stop") }
        // Checked only after on-stop has reached the host.
        assertNull(GetIDFactory.di)
        sdk.waitUntil("on-stop at the server") { server.eventNames().contains("on-stop") }

        // The session's application is sent: a second start with its token is told so.
        val again = SdkRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_CONSENT)), server = server, token = token)
            .also { run = it }
        again.waitForScreen(Screens.Consent)
        again.assertErrorDialog(Localization.dictionary.global_session_alreadyExists)
    }

    /** Waits for the error dialog and checks its message. */
    private fun SdkRun.assertErrorDialog(message: String) {
        // getLatestDialog is null until a dialog exists, hence the safe call.
        waitUntil("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aRefusedTokenShowsTheErrorAndNoScreen() {
        val server = ApiServerStandIn().start()
        // A token the server never issued through newJwt.
        val sdk = SdkRun(ConfigurationPreset(), server = server, token = "not.issued.here").also { run = it }
        sdk.assertErrorDialog(Localization.dictionary.errors_shared_somethingWentWrong)
        // No fragment and no server events show the flow never started.
        assertNull(sdk.currentFragment())
        assertTrue(server.events.isEmpty())
    }
}
