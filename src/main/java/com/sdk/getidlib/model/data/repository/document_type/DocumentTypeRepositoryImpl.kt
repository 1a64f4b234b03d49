/*
 * Keeps the document-selection session in AppDocumentTypeState and turns the server's country list
 * into the list the user can choose from. The setters and getters each read or write one field of
 * that shared state, so a value lasts only as long as that state object does. Country lists take
 * one path, whether freshly fetched or passed to handleCountries: filter by the configured
 * countries and document types, translate, sort by name, then cache. sendDocument reads the
 * captured images from AppPhotoState and uploads them as multipart parts.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.data.cache.runtime.AppDocumentTypeState
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.mrz.MrzRecord

import java.io.File
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.Response

class DocumentTypeRepositoryImpl(
    private val documentTypeState: AppDocumentTypeState,
    private val photoState: AppPhotoState,
    private val networkComponent: NetworkComponent
) : DocumentTypeRepository {

    override fun configCountryDocument(config: CountryDocumentConfig) {
        documentTypeState.countryDocumentConfig = config
    }

    override fun getConfigCountryDocument(): CountryDocumentConfig? {
        return documentTypeState.countryDocumentConfig
    }

    override fun onUpdateCountry(country: Country) {
        documentTypeState.country = country
    }

    override fun getCountry(): Country {
        return documentTypeState.country
    }

    override fun onUpdateDocument(document: Document) {
        documentTypeState.document = document
    }

    override fun getDocument(): Document {
        return documentTypeState.document
    }

    /**
     * Fetches only while nothing is cached. A cached list comes back wrapped in a new DataResponse
     * and was already filtered, translated and sorted when it was saved, so phoneLocale has no
     * effect on a cache hit.
     */
    override suspend fun getCountries(phoneLocale: String?): DataResponse<DataCountry> {
        return if (isNeedToLoadCountry()) {
            DocumentResponseHandler().getCountries(networkComponent).apply {
                filterCountryDocumentData(this)
                translateCountry(this, phoneLocale)
                // Sorting comes after translation so the order follows the names shown for
                // phoneLocale.
                sortCountries(this)
                // Saving comes last so the cache holds the finished list. A response whose data
                // was cleared by a filter error is not saved, so the next call fetches again.
                saveCountryResponse(this)
            }
        } else {
            DataResponse(documentTypeState.dataCountry)
        }
    }

    /**
     * Runs the same pipeline as a fresh fetch on a response obtained elsewhere. It changes that
     * response in place and caches its data if it has any.
     */
    override fun handleCountries(countries: DataResponse<DataCountry>, phoneLocale: String?) {
        countries.apply {
            filterCountryDocumentData(this)
            translateCountry(this, phoneLocale)
            sortCountries(this)
            saveCountryResponse(this)
        }
    }

    override fun getDisplayCountry(phoneLocale: String): String {
        return CountryTranslater(Locale.forLanguageTag(phoneLocale)).getTranslatedCountry()
    }

    override fun setMrzRequired(isMrzRequired: Boolean) {
        documentTypeState.isMrzRequire = isMrzRequired
    }

    override fun getMrzRequired(): Boolean {
        return documentTypeState.isMrzRequire
    }

    override fun saveMrzRecord(record: MrzRecord?) {
        documentTypeState.mrzRecord = record
    }

    override fun getMrzRecord(): MrzRecord? {
        return documentTypeState.mrzRecord
    }

    override fun saveNfcRecord(mrz: String) {
        documentTypeState.nfcRecord = mrz
    }

    override fun saveNfcFile(imageFile: File) {
        documentTypeState.nfcMediaPic = imageFile
    }

    override fun getNfcFile(): File? {
        return documentTypeState.nfcMediaPic
    }

    override fun getAllowDocumentPhotosFromGallery(): Boolean {
        return documentTypeState.allowDocumentPhotosFromGallery
    }

    override fun saveAllowDocumentPhotosFromGallery(isAllow: Boolean) {
        documentTypeState.allowDocumentPhotosFromGallery = isAllow
    }

    /**
     * Needs configCountryDocument to have been called with isShowGuideline set; otherwise a null
     * in either value makes the double-bang throw NullPointerException.
     */
    override fun isShowGuideline(): Boolean {
        return documentTypeState.countryDocumentConfig!!.isShowGuideline!!
    }

    /**
     * A side is attached only when its image file is present in photoState; a missing side is
     * passed as a null part. Each part uses the lowercase enum name as its form field ("front" or
     * "back"), the filename "blob" and an image/jpeg body read from the file.
     */
    override suspend fun sendDocument(): Response<DocumentData> {
        val frontPhoto = when (photoState.frontDocumentMedia != null) {
            true -> {
                MultipartBody.Part.createFormData(
                    name = PhotoEnum.FRONT.name.lowercase(),
                    filename = "blob",
                    body = photoState.frontDocumentMedia!!.asRequestBody(
                        "image/jpeg".toMediaTypeOrNull()
                    )
                )
            }

            false -> null
        }
        val backPhoto = when (photoState.backDocumentMedia != null) {
            true -> {
                MultipartBody.Part.createFormData(
                    name = PhotoEnum.BACK.name.lowercase(),
                    filename = "blob",
                    body = photoState.backDocumentMedia!!.asRequestBody(
                        "image/jpeg".toMediaTypeOrNull()
                    )
                )
            }

            false -> null
        }

        // The Retrofit Response is returned as is, so the caller handles the HTTP status and body.
        return networkComponent.appService()
            .sendDocumentPhoto(front = frontPhoto, back = backPhoto)
    }

    override fun isFromGallery(fromGallery: Boolean) {
        documentTypeState.fromGallery = fromGallery
    }

    override fun getFromGallery(): Boolean {
        return documentTypeState.fromGallery
    }

    override fun getDataCountry(): DataCountry? {
        return documentTypeState.dataCountry
    }

    override fun getNfcRecord(): String {
        return documentTypeState.nfcRecord
    }

    /**
     * The cache counts as empty only while dataCountry is null. This class never resets it, so
     * after one successful load this instance does not fetch the list again.
     */
    private fun isNeedToLoadCountry(): Boolean {
        return documentTypeState.dataCountry == null
    }

    /**
     * Returns null when the response has no data and Unit otherwise. With no CountryDocumentConfig
     * set, the list passes through unfiltered.
     */
    private fun filterCountryDocumentData(response: DataResponse<DataCountry>): Unit? =
        response.data?.let {
            val countryDocument = documentTypeState.countryDocumentConfig

            countryDocument?.let { config ->
                val acceptableCountries = config.acceptableCountries
                val acceptablesDocuments = config.acceptableDocumentTypes

                response.filterCountries(acceptableCountries)
                // filterCountries clears the data when a country code is not found
                if (response.data != null) {
                    // Document types are filtered only among the countries that the country filter
                    // kept.
                    response.filterDocumentTypes(acceptablesDocuments)
                }
            }
            Unit
        }

    /**
     * Skipped when phoneLocale is null. The tag is parsed with Locale.forLanguageTag, for example
     * "de-DE", and the country list is replaced by what CountryTranslater returns for that locale.
     */
    private fun translateCountry(response: DataResponse<DataCountry>, phoneLocale: String?) {
        if (phoneLocale != null && response.data != null) {
            response.data!!.apply {
                val locale = Locale.forLanguageTag(phoneLocale)
                val translater = CountryTranslater(locale)

                countries = translater.translate(response.data!!.countries)
            }
        }
    }

    private fun sortCountries(response: DataResponse<DataCountry>) {
        response.data?.apply {
            // A null country list stays null, and names are compared in natural string order,
            // which is case-sensitive.
            countries = countries?.sortedBy { country -> country.name }
        }
    }

    private fun saveCountryResponse(response: DataResponse<DataCountry>) {
        response.data?.let {
            documentTypeState.dataCountry = it
        }
    }
}
