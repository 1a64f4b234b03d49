/*
 * Declares the sending screen: the view switches between progress and error, and the presenter
 * answers the cancel, later and try-again buttons.
 */
package com.sdk.getidlib.presentation.features.loading

import com.sdk.getidlib.presentation.global.BaseContract

/**
 * Contract for the screen that sends the collected application to the server.
 */
interface LoadingContract {
    interface Presenter : BaseContract.Presenter<View> {
        fun onClickCancel()

        fun onClickLater()

        fun onClickTryAgain()
    }

    interface View : BaseContract.View {
        fun showProgressView()

        fun showErrorView()
    }
}
