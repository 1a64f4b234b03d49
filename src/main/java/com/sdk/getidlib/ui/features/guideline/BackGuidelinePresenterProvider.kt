/*
 * Callable object that returns the back-photo guideline presenter from GetIDFactory's presentation
 * module, and throws if di is null.
 */
package com.sdk.getidlib.ui.features.guideline

import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract

internal object BackGuidelinePresenterProvider : () -> BaseGuidelineContract.Presenter {
    override fun invoke(): BaseGuidelineContract.Presenter {
        return GetIDFactory.di!!.presentation.backPhotoGuideline()
    }
}
