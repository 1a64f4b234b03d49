/*
 * Shared presenter logic for the document photo screens. onStart prepares the screen and loads the
 * document composition into docState. A capture click asks the view for a picture, and
 * onPictureTaken passes the bitmap to the subclass's saveImage before showing a preview.
 * Recognized data arrives as an MrzRecord or as a list of Field values and is written into the
 * form fields held by formRepository, while country and document type updates go to
 * documentTypeRepository. checkAcceptableDocuments then checks the stored country and document
 * against the repository's country list.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.CategoryType.DATE_OF_BIRTH
import com.sdk.getidlib.model.app.form.CategoryType.FIRST_NAME
import com.sdk.getidlib.model.app.form.CategoryType.LAST_NAME
import com.sdk.getidlib.model.app.form.CategoryType.NATIONALITY
import com.sdk.getidlib.model.app.form.CategoryType.SEX
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.features.document_type.DocumentConverter
import com.sdk.getidlib.presentation.features.nfc.NfcPresenter
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

abstract class BasePhotoDocumentPresenter(
    val repository: PhotoRepository,
    val documentTypeRepository: DocumentTypeRepository,
    val formRepository: FormRepository
) :
    BasePresenterImpl<PhotoDocumentContract.View>(), PhotoDocumentContract.Presenter {
    /**
     * Assigned only in checkDocumentPhotoState, so reading it before onStart has run throws.
     */
    lateinit var docState: DocumentState
    override lateinit var view: PhotoDocumentContract.View
    override var formTitleScreen: String? = null
    /**
     * Set only when the request in getAcceptableCountryDocuments succeeds;
     * checkAcceptableDocuments reads the repository's country data, not this field.
     */
    lateinit var dataCountry: DataCountry

    override fun onStart() {
        updateCurrentFlowScreen()
        initStateButtonAgree()
        initAgreeButtonTitle()
        view.apply {
            changeToolbarMode(ActionBarMode.BACK)
        }
        checkDocumentPhotoState()
        setDesignColorSchema()
    }

    fun checkDocumentPhotoState() {
        docState = DocumentConverter.getDocumentComposition(documentTypeRepository.getDocument())
    }

    /**
     * Subclasses decide how the captured bitmap is stored; onPictureTaken calls this before the
     * preview is shown.
     */
    abstract fun saveImage(image: Bitmap, context: Context)

    fun showPreview(image: Bitmap) = view.apply {
        changePreviewVisibility(true)
        showPreviewPicture(image)
    }

    /**
     * hideLoading runs even for a null image, so the loading shown by onCaptureClicked is cleared
     * on both paths.
     */
    override fun onPictureTaken(image: Bitmap?, context: Context) {
        image?.let {
            saveImage(image, context)
            showPreview(image)
        }
        view.hideLoading()
    }

    override fun permissionDenied() = view.changeCameraPermissionLayoutVisibility(true)

    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    override fun onCaptureClicked() {
        view.showLoading()
        view.takePicture()
        view.blink()
    }

    /**
     * A null record changes nothing. Otherwise every form field in one of the five listed
     * categories is overwritten, the record is saved, and only then does the NFC step follow, so
     * it sees the filled form.
     */
    override fun saveMrzRecord(record: MrzRecord?) {
        record?.run {
            for ((_, formFields) in formRepository.getFormFields()) {
                for (item in formFields) {
                    when (item.category) {
                        FIRST_NAME -> item.value = givenNames
                        LAST_NAME -> item.value = surname
                        // dateOfBirth and sex are stored through toString rather than as their own
                        // types.
                        DATE_OF_BIRTH -> item.value = dateOfBirth.toString()
                        NATIONALITY -> item.value = nationality
                        SEX -> item.value = sex.toString()
                        else -> item.value = item.value

                    }
                }
            }

            documentTypeRepository.saveMrzRecord(record)
            NfcPresenter.followCapture(flowRepository)
        }

    }

    override fun getAcceptableCountryDocuments(phoneLocale: String?) {
        // The lambda only defers the call; handleRequestData decides when it runs and passes a
        // successful result to the block.
        val request: suspend () -> DataResponse<DataCountry>? = {
            documentTypeRepository.getCountries(phoneLocale)
        }
        handleRequestData(request) {
            dataCountry = it
        }
    }

    override fun getMrzRecord(): MrzRecord? {
        return documentTypeRepository.getMrzRecord()
    }

    override fun isMrzRequired(): Boolean {
        return documentTypeRepository.getMrzRequired()
    }

    // Copies recognized document fields into the form and updates the selected country and document type
    protected fun saveMrz(fields: List<Field>) {
        // Prefill happens only while isMrzRequired is true, and labels must match exactly, so
        // "Last name" maps to LAST_NAME and any other label is skipped. Country and document type
        // are handled whatever isMrzRequired returns.
        fields.forEach { field ->
            when {
                isMrzRequired() -> field.category?.let {
                    when (it) {
                        "Last name" -> setPrefillField(LAST_NAME, field.content)
                        "First name" -> setPrefillField(FIRST_NAME, field.content)
                        "Date of birth" -> setPrefillField(DATE_OF_BIRTH, field.content)
                        "Nationality" -> setPrefillField(NATIONALITY, field.content)
                        "Gender" -> setPrefillField(SEX, field.content)
                    }
                }
            }

            if (field.category == "Country") {
                documentTypeRepository.onUpdateCountry(Country(countryCode = field.content))
            }

            if (field.category == "Document type") {
                // The content is force-unwrapped, so a "Document type" field with null content
                // throws.
                documentTypeRepository.onUpdateDocument(
                    Document(
                        name = field.content!!,
                    )
                )
            }
        }
    }

    /**
     * Writes content into every field of the given category across all forms. The null check on
     * content fails only when at least one matching field exists.
     */
    private fun setPrefillField(type: CategoryType, content: String?) {
        formRepository.getFormFields().forEach { form ->
            form.value.forEach {
                if (it.category == type) {
                    it.value = content!!
                }
            }
        }
    }

    // Accepts when no country list is loaded or the selection is incomplete
    protected fun checkAcceptableDocuments(): Boolean {
        // Returns true when there is no country data, the list is empty, or the country code or
        // document name is unset. Otherwise returns true only if a country with that alpha3 code
        // has a document with the same name. A code missing from the list falls through to false.
        documentTypeRepository.getDataCountry()?.let { dataCountry ->
            if (!dataCountry.countries.isNullOrEmpty()) {
                if (documentTypeRepository.getCountry().countryCode == null || documentTypeRepository.getDocument().name == null) return true

                val alpha3 = documentTypeRepository.getCountry().countryCode

                dataCountry.countries!!.find { it.alpha3 == alpha3 }?.let { country ->

                    country.documents!!.find { it.name == documentTypeRepository.getDocument().name }
                        .also { return it != null }
                }
                return false
            } else {
                return true
            }
        }
        return true
    }

}
