/*
 * Gives the back-side guideline its screen key, event name and title; the rest comes from
 * BaseGuidelinePresenter, and agreeing opens the back photo capture.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

/**
 * Guideline shown before the back side of a two-sided document is photographed.
 */
class BackPhotoGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    override var flowScreen: String? = Screens.BackGuideline.screenKey
    override var eventScreenName: String? = "guideline"
    /**
     * The same title as the document photo screens.
     */
    override var titleScreen: String = Localization.dictionary.document_shared_documentPhoto

    override fun clickAgree() {
        navigateTo(Screens.BackPhotoDocument)
    }
}
