/*
 * The base class for the flow's screens. Subclasses supply a layout and a presenter. The view
 * lifecycle inflates the layout and then calls setTranslation. Pauses, stops and back presses go
 * to the presenter before the framework's own handling. Toolbar and loading calls go up to the
 * host activity only when it implements BaseContract.View, and are dropped otherwise. Errors and
 * messages appear as dialogs and toasts on this fragment's context.
 */
package com.sdk.getidlib.ui.global

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.presentation.global.BaseContract
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * A screen of the flow: inflates layoutRes, fills its texts and hands toolbar and loading requests
 * to GetIdActivity.
 */
abstract class BaseFragment<P : BaseContract.Presenter<*>> : Fragment(), BaseContract.View {

    /**
     * onCreateView inflates this layout resource id, so it must be valid before the view is
     * created.
     */
    abstract val layoutRes: Int

    /**
     * Receives onPause, onStop and onBackPressed without a null check, so it must be ready by the
     * first pause.
     */
    abstract val presenter: P

    var mPrimaryColorHex: String? = null

    /**
     * This is null while the fragment is detached, so callers must check it before use.
     */
    override val viewContext: Context?
        get() = context

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Texts are set here rather than in onCreateView, so the view tree is complete when
        // subclasses look up their views.
        setTranslation()
    }

    override fun onPause() {
        // The presenter hears of the pause before the framework pauses the fragment, so the view
        // is still usable in its handler.
        presenter.onPause()
        super.onPause()
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    /**
     * Puts the Localization texts into the views; runs once the view exists.
     */
    abstract fun setTranslation()

    /**
     * Fragment has no back callback of its own, so this runs only when the host routes a back
     * press here.
     */
    open fun onBackPressed() {
        presenter.onBackPressed()
    }

    /**
     * The as? cast turns this and the next three calls into no-ops when there is no host or it is
     * not a BaseContract.View.
     */
    override fun changeToolbarMode(mode: ActionBarMode) {
        (activity as? BaseContract.View)?.changeToolbarMode(mode)
    }

    override fun changeTitleToolbar(title: String) {
        (activity as? BaseContract.View)?.changeTitleToolbar(title)
    }

    override fun showLoading() {
        (activity as? BaseContract.View)?.showLoading()
    }

    override fun hideLoading() {
        (activity as? BaseContract.View)?.hideLoading()
    }

    /**
     * An error that arrives after the screen has gone is not shown.
     */
    override fun showError(message: String) {
        // The title and button text come from Localization. The OK button has no listener, so it
        // only dismisses the dialog.
        AlertDialog.Builder(context ?: return)
            .setTitle(Localization.dictionary.global_shared_error)
            .setMessage(message)
            .setPositiveButton(Localization.dictionary.global_shared_okGotIt, null)
            .show()
    }

    override fun showToast(message: String) {
        // Unlike showError, this uses requireContext, which throws if the fragment is not
        // attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun setAgreeButtonTitle(title: String) {
        // The title is dropped when the view does not exist yet or when its layout has no
        // tvAccept.
        view?.findViewById<TextView>(R.id.tvAccept)?.text = title
    }
}
