package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import com.sdk.getidlib.helpers.empty

import java.io.File

import kotlinx.android.parcel.Parcelize

/**
 * name is the key sent to the server, title the label shown. customValues are the choices of a
 * CUSTOM field; a hidden field is never shown and is sent with its preset value.
 */
@Parcelize
data class FormField(
    val name: String,
    val title: String,
    var valueType: FormValueType,
    var category: CategoryType = CategoryType.CUSTOM,
    var value: String = String.empty,
    val isOptional: Boolean = false,
    val isHidden: Boolean = false,
    val customValues: ArrayList<String> = arrayListOf(),
    var file: File? = null
) : Parcelable
