/*
 * Handles the choice between gallery and camera once a document is picked. The gallery goes
 * straight to the library capture. The camera goes through the front guideline when
 * DocumentTypeRepository says guidelines are shown, and otherwise straight to the front photo.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * The user chooses whether the document images come from the camera or from the gallery.
 */
class PickDocumentImagePresenter(
    private val documentTypeRepository: DocumentTypeRepository
) : BasePresenterImpl<PickDocumentImageContract.View>(), PickDocumentImageContract.Presenter {

    override lateinit var view: PickDocumentImageContract.View
    override var flowScreen: String? = Screens.PickDocumentImage.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "document-source"

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.BACK)
        view.changeTitleToolbar(Localization.dictionary.document_shared_documentPhoto)
    }

    override fun showDocumentImageLibrary() {
        navigateTo(Screens.LibraryPhotoDocument)
    }

    override fun showDocumentImageCamera() {
        // The guideline here is the front one, whatever the document's composition.
        if (documentTypeRepository.isShowGuideline()) {
            navigateTo(Screens.FrontGuideline)
        } else {
            navigateTo(Screens.FrontPhotoDocument)
        }
    }
}
