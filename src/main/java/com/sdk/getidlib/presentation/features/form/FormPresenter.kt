/*
 * Runs one form screen over the fields FormRepository keeps under the current form title. onStart
 * shows the fields with the sex and country choices and sets the button at once, so prefilled
 * values count. Every edit, file choice and consent change recomputes the button. It uses the same
 * fieldError check that onClickAgree uses to show errors and to decide whether to move on.
 */
package com.sdk.getidlib.presentation.features.form

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.helpers.InputValidator
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.mrz.MrzSex
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode
import com.sdk.getidlib.ui.features.form.buildEmailFieldValidators
import com.sdk.getidlib.ui.features.form.buildNameFieldValidators
import java.io.File

/**
 * One form screen. The screen edits FormRepository's own field objects, so typed values, and
 * values prefilled from the MRZ before, stay there. Next goes on only when every required field
 * is valid and, when the consent shows on the form, consent is ticked.
 */
class FormPresenter(
    private val formRepository: FormRepository,
    private val consentRepository: ConsentRepository,
    private val appPreferences: AppPreferences
) : BasePresenterImpl<FormContract.View>(), FormContract.Presenter {

    override lateinit var view: FormContract.View
    override var flowScreen: String? = Screens.Form.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "form"

    /**
     * Built on first use, like the name validators, and reused for every field of that category.
     */
    private val emailFieldValidators: Array<InputValidator> by lazy { buildEmailFieldValidators() }
    private val nameFieldValidators: Array<InputValidator> by lazy { buildNameFieldValidators() }
    /**
     * Any value with a non-blank character passes; an empty or spaces-only value fails with
     * REQUIRED_ERROR.
     */
    private val requiredValidator = InputValidator(REQUIRED_ERROR) { it.isNotBlank() }

    /**
     * Looked up each time, so it sees the repository's current objects. A null or unknown title
     * gives no fields. Then only consent decides the button, since all() of an empty list is true.
     */
    private val fields: List<FormField>
        get() = formRepository.getFormFields()[formTitleScreen].orEmpty()

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.BACK)
        formTitleScreen?.let { view.changeTitleToolbar(it) }
        initStateButtonAgree()
        initAgreeButtonTitle()
        if (consentRepository.isShowingConsentOnForm) view.showConsent(consentRepository.checkBoxConsentState)
        view.showFields(
            fields,
            arrayListOf(MrzSex.MALE.toString(), MrzSex.FEMALE.toString()),
            ArrayList(appPreferences.countries.sorted())
        )
        onUpdateData()
    }

    override fun onUpdateData() {
        view.changeAcceptButtonState(isConsentGiven() && fields.all { fieldError(it) == null })
    }

    override fun onFileRequested(position: Int) {
        // Example: a required file field holding scan.pdf loses its file here. Until a new file is
        // chosen, its check sees an empty value and fails.
        fields[position].file = null
        view.openFilePicker(position)
    }

    override fun onFileChosen(position: Int, file: File, fileName: String) {
        fields[position].apply {
            this.file = file
            value = fileName
        }
        view.updateField(position)
        onUpdateData()
    }

    override fun onConsentChecked(isChecked: Boolean) {
        consentRepository.checkBoxConsentState = isChecked
        onUpdateData()
    }

    override fun onClickAgree() {
        val errors = fields.map { fieldError(it) }
        // Errors are shown for every field, with null for the valid ones, even when missing
        // consent alone holds the user back.
        view.showFieldErrors(errors)
        if (isConsentGiven() && errors.all { it == null }) navigateToNextFlowScreen()
    }

    private fun isConsentGiven(): Boolean =
        !consentRepository.isShowingConsentOnForm || consentRepository.checkBoxConsentState

    /**
     * Optional fields are not checked, as the screen does not check them while typing. A file
     * field counts as empty until it holds a file.
     */
    private fun fieldError(field: FormField): String? {
        if (field.isOptional) return null
        val validators = when {
            // Non-text types such as FILE and COUNTRY are checked only for being filled.
            field.valueType != FormValueType.TEXT -> arrayOf(requiredValidator)
            field.category == CategoryType.EMAIL -> emailFieldValidators
            field.category == CategoryType.FIRST_NAME || field.category == CategoryType.LAST_NAME -> nameFieldValidators
            else -> arrayOf(requiredValidator)
        }
        val value = if (field.valueType == FormValueType.FILE && field.file == null) String.empty else field.value
        // The first failing validator gives the message, so the order within each array decides
        // which error shows; the result is null when all pass.
        return validators.firstOrNull { !it.isValid(value) }?.errorText
    }

    private companion object {
        const val REQUIRED_ERROR = "This field is required"
    }
}
