/*
 * Guideline step shown before the front document photo. It picks its toolbar title from the
 * country document config and, when the user agrees, navigates to front photo capture.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

class FrontPhotoGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    override var flowScreen: String? = Screens.FrontGuideline.screenKey
    override var eventScreenName: String? = "guideline"
    /**
     * Chosen once at construction: the document-photo title when interactiveDocumentStep is true,
     * otherwise the front header. A null config or flag throws here.
     */
    override var titleScreen: String =
        if (documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep!!) {
            Localization.dictionary.document_shared_documentPhoto
        } else Localization.dictionary.document_shared_frontHeader_mobile

    override fun clickAgree(){
        navigateTo(Screens.FrontPhotoDocument)
    }
}
