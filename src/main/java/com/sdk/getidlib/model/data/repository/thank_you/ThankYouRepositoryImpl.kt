/*
 * Stores the thank-you texts in AppThankYouState and reads them back. Each configThankYouState
 * call replaces all three, so a text left null in a later config turns the stored one empty
 * instead of keeping the earlier value.
 */
package com.sdk.getidlib.model.data.repository.thank_you

import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import com.sdk.getidlib.model.data.cache.runtime.AppThankYouState

class ThankYouRepositoryImpl(private val thankYouState: AppThankYouState) : ThankYouRepository {

    override val title: String
        get() = thankYouState.title

    override val detailsText: String
        get() = thankYouState.detailsText

    override val buttonTitle: String
        get() = thankYouState.buttonTitle

    /**
     * A missing text is stored empty; the caller fills defaults before this.
     */
    override fun configThankYouState(config: ThankYouConfig) {
        thankYouState.title = config.title.orEmpty()
        thankYouState.detailsText = config.detailsText.orEmpty()
        thankYouState.buttonTitle = config.buttonTitle.orEmpty()
    }
}
