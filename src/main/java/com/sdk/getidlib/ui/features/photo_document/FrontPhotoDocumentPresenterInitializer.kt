/*
 * Returns the front-side photo presenter from GetIDFactory.di, which must already be set, because
 * the !! throws on null.
 */
package com.sdk.getidlib.ui.features.photo_document

import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.photo_document.FrontPhotoDocumentPresenter

internal object FrontPhotoDocumentPresenterInitializer : () -> FrontPhotoDocumentPresenter {
    override fun invoke(): FrontPhotoDocumentPresenter = GetIDFactory.di!!.presentation.frontPhotoDocument()
}
