/*
 * Declares the View and Presenter of the activity on top of BaseContract. The presenter receives
 * the host's configuration, token, address and locales in setData and the device details in
 * addMetadata. The view offers init, a reset of the fragment manager and one call for each toolbar
 * mode.
 */
package com.sdk.getidlib.presentation.activity

import android.content.Context
import android.content.Intent
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.presentation.global.BaseContract
import com.sdk.getidlib.ui.common.ActionBarMode
import java.util.Locale

interface GetIdContract {

    interface View : BaseContract.View {
        fun init()

        fun onClickActionMenu()

        fun clearFragmentManager()

        fun hideToolbarMode()

        fun backToolbarMode()

        fun plusToolbarMode()

        fun doneToolbarMode()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun init(context: Context)

        fun setData(config: ConfigurationPreset?, token: String, url: String, locales: ArrayList<String>?)

        fun backPressed(countOfFragments: Int)

        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

        fun setFirstActionBarMode()

        fun changeToolbarMode(toolbarMode: ActionBarMode)

        fun onClickActionMenu()

        fun addMetadata(version: String?, locale: Locale?, deviceId: String?)
    }
}
