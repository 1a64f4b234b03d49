package com.sdk.getidlib.config

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Colors are hex strings such as "#FF5722". A null color leaves the layout's own color in place.
 */
@Parcelize
data class DesignColorSchema(
    val isLightTheme: Boolean = false,
    val primaryColorHex: String? = null,
    val primaryDarkColorHex: String? = null,
    val textColorHex: String? = null,
    val backgroundColorHex: String? = null,
    val buttonTextColorHex: String? = null
) : Parcelable
