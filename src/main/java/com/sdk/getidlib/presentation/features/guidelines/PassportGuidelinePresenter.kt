/*
 * Guideline step for passports. It takes its title from the country document config and, on
 * agreement, leads to the same front photo capture screen as the front guideline.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

class PassportGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    override var flowScreen: String? = Screens.PassportGuideline.screenKey
    override var eventScreenName: String? = "guideline"
    /**
     * Evaluated once at construction: the document-photo title when interactiveDocumentStep is
     * true, otherwise the passport type name. A null config or flag throws NullPointerException.
     */
    override var titleScreen: String =
        if (documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep!!) {
            Localization.dictionary.document_shared_documentPhoto
        } else Localization.dictionary.document_types_passport

    override fun clickAgree() {
        navigateTo(Screens.FrontPhotoDocument)
    }
}
