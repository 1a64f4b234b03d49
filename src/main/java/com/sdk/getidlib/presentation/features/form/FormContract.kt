/*
 * Declares the form screen. The presenter owns the field objects and their validity. The view
 * shows the fields and the file picker for a position, redraws one field, and shows errors,
 * consent and the button state. Positions index the list given to showFields.
 */
package com.sdk.getidlib.presentation.features.form

import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.presentation.global.BaseContract
import java.io.File

/**
 * Contract for one form screen: the fields of the form whose title the flow item carries.
 */
interface FormContract {
    interface Presenter : BaseContract.Presenter<View> {
        /**
         * The form's title, set from the fragment's arguments before onStart.
         */
        var formTitleScreen: String?

        /**
         * A field's value changed on screen.
         */
        fun onUpdateData()

        /**
         * The file field at position asks for a file: its old file is dropped.
         */
        fun onFileRequested(position: Int)

        /**
         * fileName becomes the field's shown value.
         */
        fun onFileChosen(position: Int, file: File, fileName: String)

        fun onConsentChecked(isChecked: Boolean)
    }

    interface View : BaseContract.View {
        /**
         * sexList and countryList are the choices for the sex and country fields.
         */
        fun showFields(fields: List<FormField>, sexList: ArrayList<String>, countryList: ArrayList<String>)

        fun updateField(position: Int)

        fun openFilePicker(position: Int)

        /**
         * One entry per field: its error, or null when the field is valid.
         */
        fun showFieldErrors(errors: List<String?>)

        fun showConsent(isChecked: Boolean)

        fun changeAcceptButtonState(isActive: Boolean)
    }
}
