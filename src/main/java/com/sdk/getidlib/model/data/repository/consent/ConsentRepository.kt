/*
 * Stores the consent answer, and where its check box is shown, for one session.
 */
package com.sdk.getidlib.model.data.repository.consent

/**
 * The user's consent, sent with the application as the "consent" field.
 */
interface ConsentRepository {
    var checkBoxConsentState: Boolean

    /**
     * Whether the consent check box is shown on the form instead of its own screen.
     */
    val isShowingConsentOnForm: Boolean

    fun onUpdateShowingConsentOnForm(isShowing: Boolean)
}
