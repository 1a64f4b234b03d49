/*
 * Fills the shared guideline screen for the selfie step with its picture and three rules, and
 * forwards agreement to its presenter.
 */
package com.sdk.getidlib.ui.features.guideline

import androidx.appcompat.widget.AppCompatTextView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract

/**
 * How to take the selfie: the same checks as before the liveness session.
 */
class SelfieGuidelineFragment : BaseGuidelineFragment() {

    override val presenter: BaseGuidelineContract.Presenter by lazy(SelfieGuidelinePresenterProvider)
    override val svg: String = "guidelines/selfie.svg"
    /**
     * The three liveness hints are read from the dictionary once, at construction, and keep this
     * order: face in frame, alone, well lit.
     */
    override val rules: List<String> = Localization.dictionary.run { listOf(liveness_info_faceInFrame, liveness_info_alone, liveness_info_wellLit) }

    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvGuidelineNext).text = Localization.dictionary.global_shared_okGotIt
    }

    override fun clickAgree() = presenter.clickAgree()
}
