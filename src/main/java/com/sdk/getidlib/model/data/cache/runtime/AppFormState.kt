/*
 * Holds the session's form fields: visible ones grouped by form title, hidden ones in one list.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.model.app.form.FormField

class AppFormState {
    /**
     * Visible fields per form title.
     */
    var formFields: HashMap<String, ArrayList<FormField>> = hashMapOf()
    val hiddenFormFields: ArrayList<FormField> = arrayListOf()

    /**
     * Returns null when the form title or the field name is not found.
     */
    fun getFormById(formKey: String, formId: String): FormField? =
        formFields[formKey]?.firstOrNull { it.name == formId }

    fun clean() {
        formFields = hashMapOf()
        hiddenFormFields.clear()
    }
}
