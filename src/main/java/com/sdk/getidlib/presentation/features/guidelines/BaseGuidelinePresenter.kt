/*
 * Base presenter for guideline screens. On start it puts the toolbar in back mode, shows the
 * subclass's titleScreen and applies the design color schema. updateDesignColor makes SVG artwork
 * follow a light-theme schema by replacing four fixed rgb() values with shades that getRgb builds
 * from the schema's primary colors.
 */
package com.sdk.getidlib.presentation.features.guidelines

import android.graphics.Color
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

abstract class BaseGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BasePresenterImpl<BaseGuidelineContract.View>(),
    BaseGuidelineContract.Presenter {

    override var formTitleScreen: String? = null
    override lateinit var view: BaseGuidelineContract.View
    abstract var titleScreen: String

    override fun onStart() {
        super.onStart()

        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(titleScreen)
        setDesignColorSchema()
    }

    /**
     * Returns svg unchanged when there is no schema or the theme is not light. Otherwise the first
     * three colors take primaryColorHex and the last takes primaryDarkColorHex, and both must then
     * be non-null.
     */
    override fun updateDesignColor(svg: String): String {
        var newSvg = String.empty
        if (designColorSchema != null) {
            if (designColorSchema!!.isLightTheme) {
                newSvg = svg.replace("rgb(156,119,224)", getRgb(designColorSchema!!.primaryColorHex!!))
                newSvg = newSvg.replace("rgb(76,59,130)", getRgb(designColorSchema!!.primaryColorHex!!))
                newSvg = newSvg.replace("rgb(48,41,94)", getRgb(designColorSchema!!.primaryColorHex!!))
                newSvg = newSvg.replace("rgb(28,19,65)", getRgb(designColorSchema!!.primaryDarkColorHex!!))
                return newSvg
            }
        }
        return svg
    }

    /**
     * Scales each channel by 0.7 as a Double, so "#FF0000" gives "rgb(178.5,0.0,0.0)".
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private fun getRgb(hex: String): String {
        val color = Color.parseColor(hex)
        val r = Color.red(color) * 0.7
        val g = Color.green(color) * 0.7
        val b = Color.blue(color) * 0.7
        return "rgb($r,$g,$b)"
    }
}
