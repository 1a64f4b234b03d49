/*
 * Reuses the whole document capture screen; only the presenter differs, made once by its
 * initializer on first access.
 */
package com.sdk.getidlib.ui.features.photo_document

import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract

/**
 * Captures the back side of a two-sided document.
 */
class BackPhotoDocumentFragment : PhotoDocumentFragment() {

    override val presenter: PhotoDocumentContract.Presenter by lazy(BackPhotoDocumentPresenterInitializer)
}
