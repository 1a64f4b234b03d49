/*
 * Lists the kinds of personal data a form field can hold; it is Parcelable so it can be carried in
 * intents and bundles.
 */
package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
enum class CategoryType : Parcelable {
    FIRST_NAME,
    LAST_NAME,
    EMAIL,
    ADDRESS,
    BIRTH_PLACE,
    NATIONALITY,
    PERSONAL_NUMBER,
    SEX,
    DATE_OF_BIRTH,
    CUSTOM;
}
