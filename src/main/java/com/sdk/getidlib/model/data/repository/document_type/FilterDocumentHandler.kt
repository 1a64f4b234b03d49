/*
 * Narrows each country's documents to the configured document type names and drops countries left
 * with none. Countries are changed in place, so the Country objects in the response get new
 * document lists, and each kept list is sorted by document name.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document

/**
 * Requires non-null data. For example, accepted ["passport"] over country A [id-card, passport]
 * and country B [id-card] leaves only A, with [passport]. A null or empty accepted list keeps
 * everything.
 */
fun DataResponse<DataCountry>.filterDocumentTypes(acceptableDocuments: List<String>?) {
    var filteredCountries: List<Country>? = data!!.countries

    if (checkData(acceptableDocuments, data!!.countries)) {
        filteredCountries = arrayListOf()
        for (currentCountry in data!!.countries!!) {
            val filteredDocuments = arrayListOf<Document>()

            filterAcceptableDocuments(
                filteredDocuments = filteredDocuments,
                acceptableDocuments = acceptableDocuments!!,
                currentCountry = currentCountry
            )

            // Countries without any acceptable document are dropped
            if (filteredDocuments.isNotEmpty()) {
                currentCountry.documents =
                    filteredDocuments.sortedBy { document -> document.name }.toMutableList()
                filteredCountries.add(currentCountry)
            }
        }
    }
    data!!.countries = filteredCountries
}

private fun checkData(
    acceptableDocument: List<String>?,
    countries: List<Country>?
): Boolean {
    return !(acceptableDocument.isNullOrEmpty() || countries.isNullOrEmpty())
}

private fun filterAcceptableDocuments(
    filteredDocuments: ArrayList<Document>,
    acceptableDocuments: List<String>,
    currentCountry: Country
) {
    // Matching is exact and case-sensitive, and a name listed twice in acceptableDocuments adds
    // the document twice.
    currentCountry.documents?.forEach { currentDocument ->
        acceptableDocuments.forEach { acceptableDocument ->
            if (currentDocument.name == acceptableDocument)
                filteredDocuments.add(currentDocument)
        }
    }
}
