/*
 * Declares the source choice screen: the view needs only the base view, and the presenter offers
 * the gallery and camera routes.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.presentation.global.BaseContract

/**
 * Contract for choosing where the document images come from: the camera or the gallery.
 */
interface PickDocumentImageContract {
    interface Presenter : BaseContract.Presenter<View> {
        fun showDocumentImageLibrary()

        fun showDocumentImageCamera()
    }

    interface View : BaseContract.View
}
