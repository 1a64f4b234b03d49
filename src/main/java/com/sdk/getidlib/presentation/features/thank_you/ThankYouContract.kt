/*
 * Declares the final screen: the view shows a title and details text, and the presenter adds
 * nothing to the base.
 */
package com.sdk.getidlib.presentation.features.thank_you

import com.sdk.getidlib.presentation.global.BaseContract

/**
 * Contract for the last screen of the flow.
 */
interface ThankYouContract {
    interface Presenter : BaseContract.Presenter<View>

    interface View : BaseContract.View {
        fun showTitle(title: String)

        fun showDetailsText(detailsText: String)
    }
}
