/*
 * Declares the consent screen's two sides: the presenter hears tick changes, and the view shows
 * the tick and the accept button's state.
 */
package com.sdk.getidlib.presentation.features.consent

import com.sdk.getidlib.presentation.global.BaseContract

/**
 * Contract for the screen where the user ticks consent before the flow goes on.
 */
interface ConsentContract {
    interface Presenter : BaseContract.Presenter<View> {
        fun onConsentChecked(isChecked: Boolean)
    }

    interface View : BaseContract.View {
        fun setConsentChecked(isChecked: Boolean)

        fun changeAcceptButtonState(isActive: Boolean)
    }
}
