/*
 * Callable object that returns the selfie guideline presenter from GetIDFactory's presentation
 * module, and throws if di is null.
 */
package com.sdk.getidlib.ui.features.guideline

import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract

internal object SelfieGuidelinePresenterProvider : () -> BaseGuidelineContract.Presenter {
    override fun invoke(): BaseGuidelineContract.Presenter {
        return GetIDFactory.di!!.presentation.selfieGuideline()
    }
}
