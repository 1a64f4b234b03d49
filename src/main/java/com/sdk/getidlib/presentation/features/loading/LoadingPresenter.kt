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
        view.changeToolbarMode(ActionBarMode.HIDE)
        setDesignColorSchema()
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
        view.showProgressView()
        handleRequest(false, { loadingRepository.sendEnvelopedApp() }, { view.showErrorView() }) {
            navigateToNextFlowScreen()
        }
    }
}
