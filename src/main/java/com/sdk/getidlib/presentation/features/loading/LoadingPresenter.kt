package com.sdk.getidlib.presentation.features.loading

import android.util.Log

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.loading.LoadingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import kotlinx.coroutines.CancellationException

import retrofit2.Response

/**
 * Sends the collected application as soon as the screen starts; a failure offers to try again,
 * later or to cancel.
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
        // handleRequest hands over successful answers only, so the outcome of the sending is
        // wrapped as the answer: the error view needs the failures too.
        handleRequest(false, { Response.success(isApplicationSent()) }) { sent ->
            if (sent == true) showNextScreen() else view.showErrorView()
        }
    }

    private suspend fun isApplicationSent(): Boolean {
        val response = try {
            loadingRepository.sendEnvelopedApp()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "sending the application failed", e)
            return false
        }
        if (!response.isSuccessful) {
            Log.e(TAG, "sending the application failed: ${response.code()}")
        }
        return response.isSuccessful
    }

    private fun showNextScreen() {
        if (flowRepository.getActiveFlows().any { it.name == Screens.ThankYou.screenKey }) {
            navigateTo(Screens.ThankYou)
        } else {
            navigateToNextFlowScreen()
        }
    }

    companion object {
        private val TAG = LoadingPresenter::class.java.simpleName
    }
}
