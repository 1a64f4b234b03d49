/*
 * Gives the selfie guideline its screen key, event name and selfie header title. Agreeing opens
 * the selfie capture, and everything else comes from BaseGuidelinePresenter.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

/**
 * Guideline shown before the selfie is taken.
 */
class SelfieGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    override var flowScreen: String? = Screens.SelfieGuideline.screenKey
    /**
     * Its own event name, unlike the back-side guideline, which uses guideline.
     */
    override var eventScreenName: String? = "selfie-guideline"
    override var titleScreen: String = Localization.dictionary.selfie_shared_header

    override fun clickAgree() {
        navigateTo(Screens.Selfie)
    }
}
