/*
 * Returns the back-side photo presenter from GetIDFactory.di, which must already be set, because
 * the !! throws otherwise.
 */
package com.sdk.getidlib.ui.features.photo_document

import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.photo_document.BackPhotoDocumentPresenter

internal object BackPhotoDocumentPresenterInitializer : () -> BackPhotoDocumentPresenter {
    override fun invoke(): BackPhotoDocumentPresenter = GetIDFactory.di!!.presentation.backPhotoDocument()
}
