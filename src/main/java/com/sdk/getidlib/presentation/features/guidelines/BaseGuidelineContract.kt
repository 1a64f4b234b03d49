/*
 * Declares what every guideline presenter provides: the recoloured guideline picture and the agree
 * action, which each subclass points at its own capture screen.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.presentation.global.BaseContract

/**
 * Contract shared by the guideline screens shown before a photo is taken. The View declares no
 * clickAgree: BaseGuidelineFragment declares its own abstract one.
 */
interface BaseGuidelineContract {
    interface Presenter : BaseContract.Presenter<View> {
        /**
         * Returns the guideline SVG recoloured for the current design.
         */
        fun updateDesignColor(svg: String): String

        fun clickAgree()
    }

    interface View : BaseContract.View
}
