/*
 * Passes consent reads and writes straight through to AppConsentState, so the answer lives only as
 * long as that state object, and its clean resets it.
 */
package com.sdk.getidlib.model.data.repository.consent

import com.sdk.getidlib.model.data.cache.runtime.AppConsentState

class ConsentRepositoryImpl(private val consentState: AppConsentState) : ConsentRepository {

    override var checkBoxConsentState: Boolean
        get() = consentState.checkBoxConsentState
        set(value) {
            consentState.checkBoxConsentState = value
        }

    override val isShowingConsentOnForm: Boolean
        get() = consentState.isShowingConsentOnForm

    override fun onUpdateShowingConsentOnForm(isShowing: Boolean) {
        consentState.isShowingConsentOnForm = isShowing
    }
}
