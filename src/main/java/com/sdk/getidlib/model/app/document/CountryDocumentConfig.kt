package com.sdk.getidlib.model.app.document

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * acceptableDocuments maps lists of country codes to the documents those countries accept; the key
 * ["default"] applies to every country. acceptableCountries and acceptableDocumentTypes filter the
 * server's countries and documents; null keeps them all.
 */
@Parcelize
data class CountryDocumentConfig(
    val acceptableDocuments: Map<List<String>, List<AcceptableDocument>>? = emptyMap(),
    val acceptableCountries: List<String>? = null,
    val acceptableDocumentTypes: List<String>? = null,
    val allowDocumentPhotosFromGallery: Boolean? = false,
    val interactiveDocumentStep: Boolean? = false,
    val isShowGuideline: Boolean? = true
) : Parcelable
