/*
 * Shows the title, details and button text from ThankYouRepository when the screen starts. Both
 * the button and back call exit, so no later screen is reached from here.
 */
package com.sdk.getidlib.presentation.features.thank_you

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * The last screen: the texts come from the configuration, and its button ends the flow.
 */
class ThankYouPresenter(
    private val thankYouRepository: ThankYouRepository
) : BasePresenterImpl<ThankYouContract.View>(), ThankYouContract.Presenter {

    override lateinit var view: ThankYouContract.View
    override var flowScreen: String? = Screens.ThankYou.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "thank-you"

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.HIDE)
        view.showTitle(thankYouRepository.title)
        view.showDetailsText(thankYouRepository.detailsText)
        // Replaces the agree button's title with the configured one.
        view.setAgreeButtonTitle(thankYouRepository.buttonTitle)
    }

    override fun onClickAgree() {
        exit()
    }

    /**
     * The application is already sent, so going back would only send it again: back ends the flow.
     */
    override fun onBackPressed() {
        exit()
    }
}
