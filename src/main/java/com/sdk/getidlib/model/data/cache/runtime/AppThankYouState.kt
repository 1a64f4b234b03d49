/*
 * Holds the texts of the closing screen; all are blank until set and after clean.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.helpers.empty

class AppThankYouState {
    var title: String = String.empty
    var detailsText: String = String.empty
    var buttonTitle: String = String.empty

    fun clean() {
        title = String.empty
        detailsText = String.empty
        buttonTitle = String.empty
    }
}
