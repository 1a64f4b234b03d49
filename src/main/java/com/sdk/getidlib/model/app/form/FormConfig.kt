/*
 * Holds form settings that are sent through parcels: whether consent is shown on the form, and a
 * map from section name to its ordered fields. By default there is a single "Form" section with
 * name, email, date-of-birth and sex fields.
 */
package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FormConfig(
    var isNeedToShowConsentOnForm: Boolean = false,
    var formFields: Map<String, ArrayList<FormField>> = hashMapOf(
        "Form" to arrayListOf(
            FormField("First name", "First name", FormValueType.TEXT, CategoryType.FIRST_NAME),
            FormField("Last name", "Last name", FormValueType.TEXT, CategoryType.LAST_NAME),
            FormField("Email", "Email", FormValueType.TEXT, CategoryType.EMAIL),
            FormField("Date of birth", "Date of birth", FormValueType.DATE, CategoryType.DATE_OF_BIRTH),
            FormField("Sex", "Sex", FormValueType.SEX)
        )
    )
) : Parcelable
