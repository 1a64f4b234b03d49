/*
 * Replaces the names of countries with display names in the phone locale's language, worked out
 * from each country's code and not from the name the server sent. translate changes the given
 * Country objects in place, returns them in a new list, and drops entries whose name is null or
 * blank.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.entity.countries.Country
import java.util.Locale

class CountryTranslater(
        private val phoneLocale: Locale
) {

    private var translatedLocale: Locale = phoneLocale

    fun translate(countries: List<Country>?): ArrayList<Country> {
        val result = arrayListOf<Country>()
        countries?.forEach {
            if (!it.name.isNullOrBlank()) {
                val country = getTranslatedCountry(it)
                result.add(country)
            }
        }
        return result
    }

    /**
     * Names the phone locale's own country in its own language; de_DE, for example, gives
     * Deutschland.
     */
    fun getTranslatedCountry(): String {
        return phoneLocale.getDisplayCountry(translatedLocale)
    }

    private fun getTranslatedCountry(country: Country): Country {
        val locale = Locale("", country.countryCode!!)
        country.name = locale.getDisplayCountry(translatedLocale)
        return country
    }
}
