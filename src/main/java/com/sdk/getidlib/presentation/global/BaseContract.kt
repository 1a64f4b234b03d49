/*
 * Pairs every screen's view with its presenter. The presenter holds its view and gets the
 * lifecycle and agree calls, and it drives loading, errors, toolbar and colours through the view
 * methods.
 */
package com.sdk.getidlib.presentation.global

import android.content.Context
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.ui.common.ActionBarMode

interface BaseContract {

    interface View {
        /**
         * Nullable, so string lookups made through it give null rather than fail when there is no
         * context.
         */
        val viewContext: Context?

        fun changeToolbarMode(mode: ActionBarMode)

        fun changeTitleToolbar(title: String)

        fun showLoading()

        fun hideLoading()

        fun showError(message: String)

        fun showToast(message: String)

        fun setDesignColorSchema(design: DesignColorSchema)

        fun setAgreeButtonTitle(title: String)
    }

    interface Presenter<V : View> {
        var view: V

        fun onStart()

        fun onStop()

        fun onPause()

        fun onBackPressed()

        fun onClickAgree()
    }
}
