/*
 * Narrows a country response to the country codes listed in the configuration and keeps the
 * countries in the order of that list. It rewrites the response in place. If any listed code
 * matches no country, it drops the data and sets an error message instead, and callers check for
 * that to skip further filtering.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.base.ErrorMessage
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry

/**
 * Requires non-null data. For example, codes ["DE","FR"] over [FR, IT, DE] give [DE, FR], and a
 * code listed twice adds its matches twice. With no codes or no countries, the list is left
 * unchanged.
 */
fun DataResponse<DataCountry>.filterCountries(acceptableCountries: List<String>?) {
    val countries = data!!.countries
    var filteredCountries: List<Country>? = countries

    if (checkData(acceptableCountries, countries)) {
        filteredCountries = arrayListOf()

        for (acceptableCountry in acceptableCountries!!) {
            val currentFounded = findAcceptableCountry(countries!!, acceptableCountry)

            // A single unknown country code replaces the data with an error
            if (currentFounded.isEmpty()) {
                initErrorMessage(acceptableCountry)
                return
            }
            filteredCountries.addAll(currentFounded)
        }
    }
    data!!.countries = filteredCountries
}

private fun checkData(acceptableCountries: List<String>?, countries: List<Country>?): Boolean {
    return !(acceptableCountries.isNullOrEmpty() || countries.isNullOrEmpty())
}

private fun findAcceptableCountry(
    countries: List<Country>,
    acceptableCountry: String
): List<Country> {
    return countries.filter {
        it.countryCode == acceptableCountry
    }
}

private fun DataResponse<DataCountry>.initErrorMessage(acceptableCountry: String) {
    data = null
    errorMessage = ErrorMessage(
        title = "",
        message = "$acceptableCountry - country code not found"
    )
}
