/*
 * Fills the shared guideline screen for single-sided documents with its own picture and header
 * rule, and labels the next button from the dictionary.
 */
package com.sdk.getidlib.ui.features.guideline

import androidx.appcompat.widget.AppCompatTextView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract

/**
 * How to photograph a passport or another document of one side.
 */
class PassportGuidelineFragment : BaseGuidelineFragment() {

    /**
     * The provider is passed as lazy's initializer, so the presenter is created once, when first
     * read.
     */
    override val presenter: BaseGuidelineContract.Presenter by lazy(PassportGuidelinePresenterProvider)
    override val svg: String = "guidelines/passport.svg"
    override val rules: List<String> = listOf(Localization.dictionary.document_shared_singleHeader_mobile)

    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvGuidelineNext).text = Localization.dictionary.global_shared_okGotIt
    }

    override fun clickAgree() = presenter.clickAgree()
}
