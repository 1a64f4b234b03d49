/*
 * Shows the consent text and checkbox, and hands every user action to a presenter built by the
 * SDK's dependency container. The presenter is attached and started once the activity exists. The
 * view methods below are how the presenter reaches back to the screen: setting the box, the accept
 * button state and the colours. setDesignColorSchema stores the primary colour, and every later
 * redraw of the accept button reuses it, so the design should arrive before the button state
 * changes.
 */
package com.sdk.getidlib.ui.features.consent

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.consent.ConsentContract
import com.sdk.getidlib.ui.common.setAcceptButtonState
import com.sdk.getidlib.ui.common.setOnAcceptClickListener
import com.sdk.getidlib.ui.global.BaseFragment

class ConsentFragment : BaseFragment<ConsentContract.Presenter>(), ConsentContract.View {

    override val layoutRes: Int = R.layout.fragment_consent

    /**
     * The presenter is created on first access, and the !! throws if the SDK's dependency
     * container has not been set up yet.
     */
    override val presenter: ConsentContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.consent()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view is attached before onStart, so that any call the presenter makes into the view
        // while starting has a target.
        presenter.view = this
        presenter.onStart()
        // Set after onStart, so showing the stored state is not reported back as a tick.
        requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent)
            .setOnCheckedChangeListener { _, isChecked -> presenter.onConsentChecked(isChecked) }
        requireView().setOnAcceptClickListener { presenter.onClickAgree() }
    }

    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvConsentText).text = getString(R.string.consent_text)
        requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent).text = getString(R.string.consent_agree)
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).text = Localization.dictionary.global_shared_next
    }

    override fun setConsentChecked(isChecked: Boolean) {
        requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent).isChecked = isChecked
    }

    override fun changeAcceptButtonState(isActive: Boolean) {
        requireView().setAcceptButtonState(isActive, mPrimaryColorHex)
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        mPrimaryColorHex = design.primaryColorHex
        // Without a text colour, both texts keep the layout's colours; a malformed hex makes
        // Color.parseColor throw.
        design.textColorHex?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tvConsentText).setTextColor(Color.parseColor(it))
            requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent).setTextColor(Color.parseColor(it))
        }
    }
}

