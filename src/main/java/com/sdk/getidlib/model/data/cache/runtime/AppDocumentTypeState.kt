/*
 * Holds the document choices and results for one pass through the flow: the country and document
 * picked, the MRZ and NFC data, and the gallery flags. Where the flow expects a value, fields
 * start as empty objects rather than null.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.mrz.MrzRecord
import java.io.File

class AppDocumentTypeState {
    var countryDocumentConfig: CountryDocumentConfig? = null
    var country: Country = Country()
    var document: Document = Document()
    var isMrzRequire: Boolean = false
    var mrzRecord: MrzRecord? = null
    var nfcRecord: String = String.empty
    var nfcMediaPic: File? = null
    var allowDocumentPhotosFromGallery: Boolean = false
    var fromGallery: Boolean = false
    var dataCountry: DataCountry? = null

    /**
     * Sets every field back to its declared default, so the next flow starts from the same state
     * as a new instance.
     */
    fun clean() {
        countryDocumentConfig = null
        country = Country()
        document = Document()
        isMrzRequire = false
        mrzRecord = null
        nfcRecord = String.empty
        nfcMediaPic = null
        allowDocumentPhotosFromGallery = false
        fromGallery = false
        dataCountry = null
    }
}
