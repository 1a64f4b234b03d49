/*
 * Declares storage for the form fields: visible ones keyed by form title, and hidden ones kept in
 * a list of their own.
 */
package com.sdk.getidlib.model.data.repository.form

import com.sdk.getidlib.model.app.form.FormField

/**
 * The form fields per form title, and the hidden fields sent with them.
 */
interface FormRepository {

    fun createOrUpdateFormField(formField: FormField)

    fun onUpdateForm(formFields: Map<String, ArrayList<FormField>>)

    fun getFormFields(): HashMap<String, ArrayList<FormField>>

    fun getFormById(formId: String): FormField?

    /**
     * Replaces the visible forms; hidden fields are kept apart and appended to the earlier ones.
     */
    fun addFormFields(formFields: Map<String, ArrayList<FormField>>)

    fun getHiddenFields(): MutableList<FormField>
}
