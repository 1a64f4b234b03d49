/*
 * Backs the screen where document photos are picked from the gallery instead of captured. Stored
 * front and back files are decoded into in-memory bitmaps, and onStart chooses between a
 * single-sided and a two-sided layout and shows previews. Each saveImage scales the pick and
 * writes it to app storage. When the country-document config asks for it, saveImage also sends the
 * document to the server, whose side verdict may fill form fields, reject the document or reassign
 * the picture to the other side. docState is first set in onStart, so any call that reads it must
 * come after onStart.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.DocumentSidesConclusionEnum
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.features.document_type.DocumentConverter
import com.sdk.getidlib.presentation.features.nfc.NfcPresenter
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract.Companion.BACK_IMAGE
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract.Companion.FRONT_IMAGE
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract.Companion.SINGLE_IMAGE
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import java.io.File

/**
 * The bitmaps decide whether accept is enabled, while previews in onStart are reloaded from the
 * files held by PhotoRepository.
 */
internal class LibraryDocumentPresenter (
    private val repository: PhotoRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val formRepository: FormRepository,
) : BasePresenterImpl<LibraryPhotoDocumentContract.View>(), LibraryPhotoDocumentContract.Presenter {

    override lateinit var view: LibraryPhotoDocumentContract.View
    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null

    /**
     * True while a sendDocument request is pending, so a later saveImage only shows loading and
     * sends nothing; cleared first thing in the result handler.
     */
    private var requestSended: Boolean = false
    /**
     * Null until a side is saved or a stored file decodes; decodeFile yields null for an
     * unreadable file, which keeps accept disabled.
     */
    private var imageFrontSide: Bitmap? = null
    private var imageBackSide: Bitmap? = null
    /**
     * lateinit, first assigned in onStart by checkDocumentPhotoState, so changeAcceptButtonState
     * and sendEventOpenedScreen throw if reached before onStart.
     */
    private lateinit var docState: DocumentState

    init {
        flowScreen = Screens.LibraryPhotoDocument.screenKey
        // Restores sides saved on an earlier visit, so button state counts them before any new
        // pick.
        imageFrontSide = repository.getFrontDocumentMedia()?.let { BitmapFactory.decodeFile(it.path) }
        imageBackSide = repository.getBackDocumentMedia()?.let { BitmapFactory.decodeFile(it.path) }
    }

    override fun onStart() {
        updateCurrentFlowScreen()
        initStateButtonAgree()
        initAgreeButtonTitle()
        view.changeToolbarMode(ActionBarMode.BACK)
        // Must run before the block below: it sets docState from the chosen document's
        // composition, which that block may then override.
        checkDocumentPhotoState()
        changeToolbarTitle()
        setDesignColorSchema()

        // A stored back file wins over the composition. For example, a document converted as
        // SINGLE but with a back file left by photoSideMissing is shown as FRONT_BACK.
        if (repository.getBackDocumentMedia() != null) {
            docState = DocumentState.FRONT_BACK
            view.getDocState(docState)
            val backDocumentMedia: File? = repository.getBackDocumentMedia()
            val backBitmap = BitmapFactory.decodeFile(backDocumentMedia?.path)
            if (backBitmap != null) {
                view.showBackPreview(backBitmap)
            }
        }

        // The flag passed to showFrontPreview is true only for a single-sided layout.
        if (docState == DocumentState.SINGLE) {
            val frontDocumentMedia: File? = repository.getFrontDocumentMedia()
            val frontBitmap = BitmapFactory.decodeFile(frontDocumentMedia?.path)
            if (frontBitmap != null) {
                view.showFrontPreview(frontBitmap, true)
            }
        } else {
            val frontDocumentMedia: File? = repository.getFrontDocumentMedia()
            val frontBitmap = BitmapFactory.decodeFile(frontDocumentMedia?.path)
            if (frontBitmap != null) {
                view.showFrontPreview(frontBitmap, false)
            }
        }
        documentTypeRepository.isFromGallery(true)
        sendEventOpenedScreen()
    }

    /**
     * The gallery takes the place of the capture screens that follow the source choice in the
     * flow, so the flow goes on after them.
     */
    override fun onClickAgree() {
        // Example: active flows [A, FrontGuideline, FrontPhotoDocument, B] with next index 1.
        // Indices 1 and 2 are capture screens and B stops takeWhile, so FrontPhotoDocument becomes
        // current before navigating. If the next screen is not a capture screen, lastOrNull is
        // null and the current screen is left as it is.
        val flows = flowRepository.getActiveFlows()
        (flowRepository.getIndexNextScreen() until flows.size)
            .takeWhile { flows[it].name in CAPTURE_SCREENS }
            .lastOrNull()
            ?.let { flowRepository.setCurrentScreen(flows[it].name, null) }
        navigateToNextFlowScreen()
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    /**
     * A null record changes nothing. Otherwise every form field in the five listed categories is
     * overwritten from the record, other fields keep their values, the record is stored and
     * NfcPresenter.followCapture is called.
     */
    override fun saveMrzRecord (record: MrzRecord?) {
        record?.let { mrzRecordNotNull ->
            formRepository.getFormFields().forEach { form ->
                form.value.forEach { formField ->
                    when(formField.category) {
                        CategoryType.FIRST_NAME -> formField.value = mrzRecordNotNull.givenNames
                        CategoryType.LAST_NAME -> formField.value = mrzRecordNotNull.surname
                        CategoryType.NATIONALITY -> formField.value = mrzRecordNotNull.nationality
                        CategoryType.SEX -> formField.value = mrzRecordNotNull.sex.toString()
                        CategoryType.DATE_OF_BIRTH -> formField.value = mrzRecordNotNull.dateOfBirth.toDateString()
                        else -> formField.value = formField.value
                    }
                }
            }
            documentTypeRepository.saveMrzRecord(mrzRecordNotNull)
            NfcPresenter.followCapture(flowRepository)
        }
    }

    override fun changeAcceptButtonState() {
        var acceptButtonEnabled = false

        // SINGLE needs only the front; FRONT_BACK needs both, so a front with a null back gives
        // false.
        when{
            (docState == DocumentState.SINGLE) && (imageFrontSide != null) -> { acceptButtonEnabled = true }

            (docState == DocumentState.FRONT_BACK) && (imageFrontSide != null) && (imageBackSide != null) -> { acceptButtonEnabled = true }

            else -> { acceptButtonEnabled = false }
        }

        view.changeAcceptButtonState(acceptButtonEnabled)
    }

    override fun getMrzRecord(): MrzRecord? {
        return documentTypeRepository.getMrzRecord()
    }

    override fun isMrzRequired(): Boolean {
        return documentTypeRepository.getMrzRequired()
    }

    private fun checkDocumentPhotoState() {
        docState = DocumentConverter.getDocumentComposition(documentTypeRepository.getDocument())
        view.getDocState(docState)
    }

    private fun changeToolbarTitle() {
        view.changeTitleToolbar(Localization.dictionary.document_shared_documentPhoto)
    }

    private fun sendEventOpenedScreen() {
        // The event name depends only on docState, so FRONT_BACK reports as "front".
        eventScreenName = if (docState == DocumentState.SINGLE) "single" else "front"
        eventsRepository.sendStatusOpenedScreen(eventScreenName!!) { showDialogEaAlreadyExists() }
    }

    /**
     * FRONT_IMAGE and SINGLE_IMAGE both store the front side and BACK_IMAGE the back side. Any
     * other value saves nothing but still runs the request or button logic below.
     */
    override fun saveImage(image: Bitmap, context: Context, imageType: Int) {
        when (imageType) {
            FRONT_IMAGE -> {
                // The scaled copy, not the passed image, is kept in memory and written to a fixed
                // path under the app's files directory.
                imageFrontSide = FileEncodeUtils().scaleDocumentImage(image)
                imageFrontSide?.let {
                    val fileFrontSide = FileEncodeUtils().getImageFile(
                        context.filesDir.absolutePath + "/document_image_front",
                        imageFrontSide!!
                    )
                    repository.onUpdateFrontDocumentMedia(fileFrontSide)
                }
            }

            BACK_IMAGE -> {
                imageBackSide = FileEncodeUtils().scaleDocumentImage(image)
                imageBackSide?.let {
                    val fileBackSide = FileEncodeUtils().getImageFile(
                        context.filesDir.absolutePath + "/document_image_back",
                        it
                    )
                    repository.onUpdateBackDocumentMedia(fileBackSide)
                }
            }

            SINGLE_IMAGE -> {
                imageFrontSide = FileEncodeUtils().scaleDocumentImage(image)
                imageFrontSide?.let {
                    val fileFrontSide = FileEncodeUtils().getImageFile(
                        context.filesDir.absolutePath + "/document_image_front",
                        imageFrontSide!!
                    )
                    repository.onUpdateFrontDocumentMedia(fileFrontSide)
                }
            }
        }
        // Both non-null assertions require a country-document config with interactiveDocumentStep
        // set. When it is false, accept is judged locally from the stored bitmaps.
        val interactiveDocument = documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep!!
        if (interactiveDocument) {
            view.showLoading()
            // A pick made while a request is pending is saved locally but not sent on its own;
            // loading is hidden when the first response arrives.
            if (!requestSended) {
                requestSended = true
                handleRequest(
                    true,
                    { documentTypeRepository.sendDocument() },
                    {
                        requestSended = false
                        // A null response gives a null code, which is not in 200..299, so it shows
                        // the generic error too.
                        if (it?.responseCode in 200..299) {
                            // A conclusion value matching none of the branches only hides loading.
                            when(it?.documentSidesConclusion) {
                                // DIFFERENT_DOCUMENTS is treated like ALL_SIDES_PROVIDED.
                                // Extracted data is applied first, because saveMrz may replace the
                                // country and document that checkAcceptableDocuments then checks.
                                DocumentSidesConclusionEnum.ALL_SIDES_PROVIDED.value, DocumentSidesConclusionEnum.DIFFERENT_DOCUMENTS.value -> {
                                    it?.extractedData?.let { saveMrz(it) }
                                    if (checkAcceptableDocuments()) {
                                        changeAcceptButtonState()
                                    } else {
                                        view.showErrorDialog(Localization.dictionary.document_errors_unacceptableDocumentType, String.empty)
                                    }
                                }
                                DocumentSidesConclusionEnum.FRONT_SIDE_MISSING.value -> {
                                    // FRONT_SIDE_MISSING passes front = true, so the sent image is
                                    // kept as the back side.
                                    photoSideMissing(true, image, context)
                                }
                                DocumentSidesConclusionEnum.BACK_SIDE_MISSING.value -> {
                                    photoSideMissing(false, image, context)
                                }
                                DocumentSidesConclusionEnum.UNKNOWN_SIDES.value -> {
                                    view.showErrorDialog(Localization.dictionary.document_badPhoto_noDocument, Localization.dictionary.global_shared_pleaseRetake)
                                }
                            }
                        }
                        else {
                            view.showError("Ooops: Something else went wrong")
                        }
                        view.hideLoading()
                    }
                )
            }
        }
        else {
            changeAcceptButtonState()
        }
    }

    /**
     * Returns true when there is no country data, the list is empty, or the country code or
     * document name is null. Otherwise the country is matched by alpha3 against the current code:
     * no match gives false, and a match requires the document name in its list. Example: country
     * ABC lists [X] and the current document is Y, so the result is false.
     */
    private fun checkAcceptableDocuments(): Boolean {
        val acceptableCountries = documentTypeRepository.getDataCountry()
        if (acceptableCountries != null) {
            if (acceptableCountries.countries.isNullOrEmpty()) return true
            if (documentTypeRepository.getCountry().countryCode != null && documentTypeRepository.getDocument().name != null) {
                val availableAcceptableDocumentList = acceptableCountries.countries!!.find { it.alpha3 == documentTypeRepository.getCountry().countryCode }?.documents ?: return false
                return availableAcceptableDocumentList.find { it.name == documentTypeRepository.getDocument().name } != null
            }
        }
        return true
    }

    private fun saveMrz(listExtractedData: List<Field>) {
        listExtractedData.forEach {
            when(isMrzRequired()) {
                // Prefill happens only when MRZ is required, and fields are matched by exact
                // English category labels; other labels are ignored.
                true -> when (it.category) {
                    "Date of birth" -> setPrefillField(CategoryType.DATE_OF_BIRTH, it.content)
                    "Last name" -> setPrefillField(CategoryType.LAST_NAME, it.content)
                    "First name" -> setPrefillField(CategoryType.FIRST_NAME, it.content)
                    "Nationality" -> setPrefillField(CategoryType.NATIONALITY, it.content)
                    "Gender" -> setPrefillField(CategoryType.SEX, it.content)
                }
                false -> Unit
            }

            // Country and Document type fields update the repository whether or not MRZ is
            // required, replacing the country with one holding only the code.
            if (it.category == "Country") documentTypeRepository.onUpdateCountry(Country(countryCode = it.content))
            if (it.category == "Document type") {
                // The content of a Document type field must be non-null here.
                documentTypeRepository.onUpdateDocument(Document(name = it.content!!))
            }
        }
    }

    /**
     * Sets every field of the given type in every form. content must be non-null whenever at least
     * one field matches.
     */
    private fun setPrefillField(type: CategoryType, content: String?) {
        formRepository.getFormFields().forEach {
            it.value.forEach { formField ->
                if(formField.category == type){
                    formField.value = content!!
                }
            }
        }
    }

    private fun clearImageSideState() {
        imageFrontSide = null
        imageBackSide = null
    }

    /**
     * Treats the just-sent image as the side the server did recognise. With FRONT_SIDE_MISSING it
     * becomes the back side. Both sides are cleared first and the state is forced to FRONT_BACK,
     * so accept stays disabled until the other side is also saved. The kept files follow: the
     * picture is kept as that side, and the other side is dropped.
     */
    private fun photoSideMissing(front: Boolean, image: Bitmap, context: Context) {
        clearImageSideState()
        docState = DocumentState.FRONT_BACK
        view.getDocState(docState)

        when(front) {
            true -> {
                // The unscaled image is kept in memory, while the written file gets a scaled copy.
                imageBackSide = image
                view.clearPreview(true)
                view.showBackPreview(imageBackSide!!)
            }
            else -> {
                imageFrontSide = image
                view.clearPreview(false)
                view.showFrontPreview(imageFrontSide!!, false)
            }
        }
        val file = FileEncodeUtils().getImageFile(
            context.filesDir.absolutePath + if (front) "/document_image_back" else "/document_image_front",
            FileEncodeUtils().scaleDocumentImage(image)
        )
        // The side not kept is set to null, so when front is false the next onStart finds no back
        // file and falls back to the document's composition.
        repository.onUpdateFrontDocumentMedia(if (front) null else file)
        repository.onUpdateBackDocumentMedia(if (front) file else null)
        changeAcceptButtonState()
    }

    private companion object {
        /**
         * Compared with flow screen names in onClickAgree; only membership matters, so the order
         * here has no effect.
         */
        val CAPTURE_SCREENS = listOf(
            Screens.FrontGuideline, Screens.PassportGuideline, Screens.FrontPhotoDocument,
            Screens.BackGuideline, Screens.BackPhotoDocument
        ).map { it.screenKey }
    }
}
