/*
 * Hosts the dynamic form: a list of field rows fed by the presenter, an optional consent box and
 * an accept button. Rows report back through RecyclerActionListener, and this fragment forwards
 * each report to the presenter. In turn, the presenter asks the fragment to redraw rows, show
 * errors or open the document picker. A picked document is copied into app storage and then passed
 * to the presenter with the row position it was requested for; filePosition holds that position
 * across the picker round trip.
 */
package com.sdk.getidlib.ui.features.form

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.presentation.features.form.FormContract
import com.sdk.getidlib.ui.activity.GetIdActivity
import com.sdk.getidlib.ui.common.recycler.RecyclerActionListener
import com.sdk.getidlib.ui.common.setAcceptButtonState
import com.sdk.getidlib.ui.common.setOnAcceptClickListener
import com.sdk.getidlib.ui.global.BaseFragment
import java.io.File

class FormFragment : BaseFragment<FormContract.Presenter>(), FormContract.View, RecyclerActionListener {

    override val layoutRes: Int = R.layout.fragment_form

    override val presenter: FormContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.form()
    }

    /**
     * The adapter is created with the fragment and filled in later by showFields with its lists
     * and listener.
     */
    private val fieldsAdapter = FormFieldsAdapter()

    /**
     * The file field the open picker is for.
     */
    private var filePosition: Int? = null

    /**
     * The picker is registered at construction, because the activity result API needs that before
     * the fragment starts. The saved position is read and cleared at once, so a later result
     * without a fresh request is dropped, and a cancelled pick (null uri) does nothing.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val position = filePosition
        filePosition = null
        if (uri != null && position != null) onFilePicked(position, uri)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter is set before the presenter starts, so fields pushed during onStart land in
        // a bound list.
        requireView().findViewById<RecyclerView>(R.id.rvFormFields).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = fieldsAdapter
        }
        presenter.view = this
        // The title is passed before onStart so the presenter already has it; it is null when the
        // arguments carry no title.
        presenter.formTitleScreen = arguments?.getString(GetIdActivity.ARG_FORM_TITLE)
        presenter.onStart()
        requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent)
            .setOnCheckedChangeListener { _, isChecked -> presenter.onConsentChecked(isChecked) }
        requireView().setOnAcceptClickListener { presenter.onClickAgree() }
    }

    override fun setTranslation() {
        requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent).text = getString(R.string.consent_agree)
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).text = Localization.dictionary.global_shared_next
    }

    override fun showFields(fields: List<FormField>, sexList: ArrayList<String>, countryList: ArrayList<String>) {
        fieldsAdapter.sexList = sexList
        fieldsAdapter.countryList = countryList
        fieldsAdapter.actionListener = this
        fieldsAdapter.setItems(fields)
    }

    override fun updateField(position: Int) {
        fieldsAdapter.notifyItemChanged(position)
    }

    override fun openFilePicker(position: Int) {
        // The position is stored before launching, because the result callback carries only the
        // uri, not the row.
        filePosition = position
        filePicker.launch(arrayOf("image/jpeg", "image/png", "application/pdf"))
    }

    /**
     * Rows out of sight keep no error; the list scrolls to the first field in error.
     */
    override fun showFieldErrors(errors: List<String?>) {
        val recycler = requireView().findViewById<RecyclerView>(R.id.rvFormFields)
        // findViewHolderForAdapterPosition gives null for rows not laid out, so their errors are
        // skipped rather than kept.
        errors.forEachIndexed { position, error ->
            recycler.findViewHolderForAdapterPosition(position)?.itemView
                ?.findViewById<TextInputLayout>(R.id.textInputLayout)?.error = error
        }
        // Example: errors [null, "Required", null] scroll the list to row 1; when every entry is
        // null, indexOfFirst gives -1 and the list does not move.
        errors.indexOfFirst { it != null }.takeIf { it >= 0 }?.let { recycler.scrollToPosition(it) }
    }

    override fun showConsent(isChecked: Boolean) {
        requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent).apply {
            show()
            this.isChecked = isChecked
        }
    }

    override fun changeAcceptButtonState(isActive: Boolean) {
        // Uses view? rather than requireView, so a call after the view is gone does nothing
        // instead of throwing.
        view?.setAcceptButtonState(isActive, mPrimaryColorHex)
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        mPrimaryColorHex = design.primaryColorHex
        fieldsAdapter.setDesign(design)
        design.textColorHex?.let {
            requireView().findViewById<AppCompatCheckBox>(R.id.cbConsent).setTextColor(Color.parseColor(it))
        }
    }

    override fun onHideKeyboard() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    override fun getFile(position: Int) {
        presenter.onFileRequested(position)
    }

    override fun onUpdateData() {
        presenter.onUpdateData()
    }

    /**
     * The chosen document is copied into the app's files, so it can still be sent once the
     * picker's permission to read it is gone. The copy keeps the name's extension, which the list
     * uses to show the file.
     */
    private fun onFilePicked(position: Int, uri: Uri) {
        val resolver = requireContext().contentResolver
        // The display name comes from the provider's first row, and use closes the cursor. A
        // missing cursor or row falls back to the uri's last segment, then to "file".
        val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: FALLBACK_FILE_NAME
        runCatching {
            // For a name "scan.pdf", the copy becomes form_<random>_scan.pdf inside filesDir, with
            // the extension still at the end.
            val file = File.createTempFile("form_", "_$fileName", requireContext().filesDir)
            // A null input stream trips the !!, and that or any copy error lands in onFailure: the
            // user sees a toast and the presenter gets nothing.
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }.onSuccess {
            presenter.onFileChosen(position, it, fileName)
        }.onFailure {
            showToast(Localization.dictionary.errors_shared_somethingWentWrong)
        }
    }

    private companion object {
        const val FALLBACK_FILE_NAME = "file"
    }
}
