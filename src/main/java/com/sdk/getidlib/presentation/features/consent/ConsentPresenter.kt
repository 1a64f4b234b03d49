/*
 * Keeps the consent tick in ConsentRepository and mirrors it on screen. onStart restores the
 * stored tick and the button state. Each tick change stores the new value and switches the button.
 * The agree click moves on only while the stored value is true.
 */
package com.sdk.getidlib.presentation.features.consent

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * The consent screen: the agree button goes on only while consent is ticked. The state is what
 * the application sends as its "consent" field.
 */
class ConsentPresenter(
    private val consentRepository: ConsentRepository
) : BasePresenterImpl<ConsentContract.View>(), ConsentContract.Presenter {

    override lateinit var view: ConsentContract.View
    override var flowScreen: String? = Screens.Consent.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "consent"

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.HIDE)
        initStateButtonAgree()
        initAgreeButtonTitle()
        // Read from the repository rather than held here, so a tick given before is shown again
        // when the screen returns.
        view.setConsentChecked(consentRepository.checkBoxConsentState)
        view.changeAcceptButtonState(consentRepository.checkBoxConsentState)
    }

    override fun onConsentChecked(isChecked: Boolean) {
        consentRepository.checkBoxConsentState = isChecked
        view.changeAcceptButtonState(isChecked)
    }

    override fun onClickAgree() {
        if (consentRepository.checkBoxConsentState) navigateToNextFlowScreen()
    }
}
