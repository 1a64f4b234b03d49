/*
 * Keeps form fields in the shared AppFormState and holds no data of its own. addFormFields splits
 * the incoming fields into a visible list for each form and one shared list of hidden fields.
 */
package com.sdk.getidlib.model.data.repository.form

import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.data.cache.runtime.AppFormState

class FormRepositoryImpl(private val formState: AppFormState) : FormRepository {

    override fun createOrUpdateFormField(formField: FormField) = Unit

    override fun onUpdateForm(formFields: Map<String, ArrayList<FormField>>) {
        formState.formFields = formFields as HashMap<String, ArrayList<FormField>>
    }

    override fun getFormFields() = formState.formFields

    override fun getFormById(formId: String): FormField? {
       return formState.getFormById("Form", formId)
    }

    override fun addFormFields(formFields: Map<String, ArrayList<FormField>>) {
        formState.formFields.clear()
        for ((form, formFieldArray) in formFields) {
            val fieldArray: ArrayList<FormField> = arrayListOf()
            for (formField in formFieldArray) {
                if (formField.isHidden) {
                    formState.hiddenFormFields.add(formField)
                } else {
                    fieldArray.add(formField)
                }
                // This runs inside the inner loop. A form whose input list is empty gets no entry,
                // and a form whose fields are all hidden maps to an empty list.
                formState.formFields[form] = fieldArray
            }
        }
    }

    override fun getHiddenFields() = formState.hiddenFormFields
}
