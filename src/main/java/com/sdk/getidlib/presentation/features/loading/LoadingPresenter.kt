/*
 * Sends the application through LoadingRepository on every start and on each try again, showing
 * progress first. A null result shows the error view; anything else moves to the next flow screen.
 * Later and cancel both end the flow with exit.
 */
package com.sdk.getidlib.presentation.features.loading

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.loading.LoadingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * Sends the collected application as soon as the screen starts, then shows the screen after it
 * (thank-you) or ends the flow; a failure offers to try again, later or to cancel.
 */
class LoadingPresenter(
    private val loadingRepository: LoadingRepository
) : BasePresenterImpl<LoadingContract.View>(), LoadingContract.Presenter {

    override lateinit var view: LoadingContract.View
    override var flowScreen: String? = Screens.Loading.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "sending"

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.HIDE)
        sendApplication()
    }

    override fun onClickTryAgain() {
        sendApplication()
    }

    override fun onClickLater() {
        exit()
    }

    override fun onClickCancel() {
        exit()
    }

    private fun sendApplication() {
        // Shown before every attempt, including retries from the error view.
        view.showProgressView()
        // A failed send comes as null.
        handleRequest(false, { loadingRepository.sendEnvelopedApp() }) {
            if (it == null) view.showErrorView() else navigateToNextFlowScreen()
        }
    }
}
