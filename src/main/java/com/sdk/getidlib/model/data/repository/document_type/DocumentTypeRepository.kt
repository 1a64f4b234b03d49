/*
 * Declares the state and network operations behind document selection: loading and localizing
 * supported countries, keeping the chosen country and document, MRZ and NFC results, gallery and
 * guideline options, and sending the document. Implementations keep this state between calls, so
 * readers of country, document or records depend on the matching save or update call having run
 * first.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.mrz.MrzRecord
import java.io.File
import retrofit2.Response

interface DocumentTypeRepository {
    /**
     * The result is nullable, unlike the non-null DataResponse that
     * DocumentResponseHandler.getCountries returns.
     */
    suspend fun getCountries(phoneLocale: String? = null): DataResponse<DataCountry>?

    fun handleCountries(countries: DataResponse<DataCountry>, phoneLocale: String? = null)

    fun getDisplayCountry(phoneLocale: String): String

    fun getMrzRequired(): Boolean

    fun setMrzRequired(isMrzRequired: Boolean)

    fun saveMrzRecord(record: MrzRecord?)

    fun getMrzRecord(): MrzRecord?

    fun saveNfcRecord(mrz: String)

    fun getNfcRecord(): String

    fun saveNfcFile(imageFile: File)

    fun getNfcFile(): File?

    fun getAllowDocumentPhotosFromGallery(): Boolean

    fun saveAllowDocumentPhotosFromGallery(isAllow: Boolean)

    fun getCountry(): Country

    fun onUpdateCountry(country: Country)

    fun getDocument(): Document

    fun onUpdateDocument(document: Document)

    /**
     * Callers must handle both a null result and a Response whose status is not successful.
     */
    suspend fun sendDocument(): Response<DocumentData>?

    fun isShowGuideline(): Boolean

    fun isFromGallery(fromGallery: Boolean)

    fun getFromGallery(): Boolean

    fun getDataCountry(): DataCountry?

    fun configCountryDocument(config: CountryDocumentConfig)

    fun getConfigCountryDocument(): CountryDocumentConfig?
}
