/*
 * Holds an optional, mutable list of Country values, which is null by default.
 */
package com.sdk.getidlib.model.entity.countries

data class DataCountry(
    var countries: List<Country>? = null
)
