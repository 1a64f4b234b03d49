/*
 * Holds the session's two consent flags; clean sets both back to false.
 */
package com.sdk.getidlib.model.data.cache.runtime

class AppConsentState {
    var checkBoxConsentState: Boolean = false
    var isShowingConsentOnForm: Boolean = false

    fun clean() {
        checkBoxConsentState = false
        isShowingConsentOnForm = false
    }
}
