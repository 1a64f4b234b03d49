/*
 * Uses the same capture screen as its parent, with the front-side presenter supplied lazily by its
 * initializer object.
 */
package com.sdk.getidlib.ui.features.photo_document

import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract

/**
 * Captures the front side of the document, or its only side.
 */
class FrontPhotoDocumentFragment : PhotoDocumentFragment() {

    override val presenter: PhotoDocumentContract.Presenter by lazy(FrontPhotoDocumentPresenterInitializer)
}
