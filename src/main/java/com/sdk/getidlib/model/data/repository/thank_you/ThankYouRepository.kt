/*
 * Read by the thank-you screen; configThankYouState sets all three texts at once.
 */
package com.sdk.getidlib.model.data.repository.thank_you

import com.sdk.getidlib.model.app.thank_you.ThankYouConfig

/**
 * The texts of the thank-you screen.
 */
interface ThankYouRepository {
    val title: String
    val detailsText: String
    val buttonTitle: String

    fun configThankYouState(config: ThankYouConfig)
}
