/*
 * Drives the screen that captures the front or single side of an identity document, keeping the
 * captured bitmap, the stored front-side media file and the active screen flow in step.
 * Construction reloads any stored front image, and onStart shows it, sets the title and event name
 * from docState and rebuilds the flow list so a back-side screen follows only two-sided documents.
 * saveImage scales each capture and persists it to a file through the repository.
 * onUsePhotoClicked either lets the server judge which sides were provided and branches on its
 * conclusion, or, without the interactive step, navigates by docState alone.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.model.entity.documents.DocumentSidesConclusionEnum

internal class FrontPhotoDocumentPresenter(
    repository: PhotoRepository,
    documentTypeRepository: DocumentTypeRepository,
    formRepository: FormRepository
) : BasePhotoDocumentPresenter(repository, documentTypeRepository, formRepository) {

    /**
     * Key of this screen within the flow list.
     */
    override var flowScreen: String? = Screens.FrontPhotoDocument.screenKey
    /**
     * Set to "single" or "front" in sendEventOpenedScreen before the opened-screen event is sent,
     * so the non-null assertion there holds.
     */
    override var eventScreenName: String? = null

    private var context: Context? = null

    private var imageFrontSide: Bitmap? = null

    init {
        // Reloads a previously saved front image; with no stored media or a file BitmapFactory
        // cannot decode, the field stays null and onStart shows no preview.
        imageFrontSide = repository.getFrontDocumentMedia()?.let { BitmapFactory.decodeFile(it.path) }
    }

    override fun onStart() {
        super.onStart()

        imageFrontSide?.let { showPreview(it) }

        documentTypeRepository.isFromGallery(false)
        checkDocumentPhotoState()

        changeToolbarTitle()
        sendEventOpenedScreen()

        // Runs after sendEventOpenedScreen, so in the interactive step it removes the back-side
        // entry just added for two-sided documents and clears any old back image; a back screen
        // returns only if the server later reports the back side missing.
        if (documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep!!) {
            flowRepository.onUpdateFlows(
                flowRepository.getActiveFlows().filter { it.name != Screens.BackPhotoDocument.screenKey }.toMutableList()
            )
            repository.onUpdateBackDocumentMedia(null)
        }
    }

    private fun changeToolbarTitle() {
        // SINGLE gets the single-side header; FRONT_BACK, TOP_BOTTOM and any other state get the
        // front-side header.
        val title = when (docState) {
            DocumentState.SINGLE -> Localization.dictionary.document_shared_singleHeader_mobile
            else -> Localization.dictionary.document_shared_frontHeader_mobile
        }

        view.changeTitleToolbar(title)
    }

    private fun sendEventOpenedScreen() {
        eventScreenName = if (docState == DocumentState.SINGLE) {
            "single"
        } else {
            "front"
        }

        val item = ScreenFlowItem(Screens.BackPhotoDocument.screenKey, true)
        // Drops any existing back-side entry first, so the list never carries a stale back screen
        // when docState is SINGLE.
        val flows = flowRepository.getActiveFlows().filter { it.name != Screens.BackPhotoDocument.screenKey }
        val newFlows = flows.toMutableList()
        if ((docState == DocumentState.FRONT_BACK || docState == DocumentState.TOP_BOTTOM)
            && !newFlows.contains(item)
        ) {
            // Inserts the back screen at the index getIndexNextScreen returns, so it follows this
            // screen for FRONT_BACK and TOP_BOTTOM documents.
            newFlows.add(flowRepository.getIndexNextScreen(), item)
        }

        flowRepository.onUpdateFlows(newFlows)

        eventsRepository.sendStatusOpenedScreen(eventScreenName!!) {
            showDialogEaAlreadyExists()
        }
    }

    override fun onRetakeClicked() {
        // Clears both the cached bitmap and the stored media so neither this presenter nor a later
        // screen reuses the rejected image; also called after each server rejection below.
        imageFrontSide = null
        repository.onUpdateFrontDocumentMedia(null)
        view.changePreviewVisibility(false)
    }

    override fun onUsePhotoClicked() {
        if (documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep!!) {
            view.showLoading()
            handleRequest(
                options = true,
                actionNetwork = { documentTypeRepository.sendDocument() },
                actionSuccess = { response: DocumentData? ->
                    val responseCode = response?.responseCode
                    if (responseCode in 200..299) {
                        val conclusion = response?.documentSidesConclusion
                        val extractedData = response?.extractedData

                        // A conclusion matching none of these four values takes no branch, and
                        // only the loading indicator is hidden.
                        when {
                            conclusion == DocumentSidesConclusionEnum.ALL_SIDES_PROVIDED.value
                                    || conclusion == DocumentSidesConclusionEnum.DIFFERENT_DOCUMENTS.value -> {
                                extractedData?.let { saveMrz(it) }

                                // Both this check and the one in the back-side branch run after
                                // the MRZ data is saved, so the saved record is in place before
                                // deciding.
                                if (checkAcceptableDocuments()) {
                                    navigateToNextFlowScreen()
                                } else {
                                    view.showErrorDialog(
                                        Localization.dictionary.document_errors_unacceptableDocumentType,
                                        String.empty
                                    )
                                    onRetakeClicked()
                                }
                            }
                            conclusion == DocumentSidesConclusionEnum.FRONT_SIDE_MISSING.value -> {
                                view.showErrorDialog(
                                    Localization.dictionary.document_errors_missingFrontSide,
                                    Localization.dictionary.global_shared_pleaseRetake
                                )
                                onRetakeClicked()
                            }
                            conclusion == DocumentSidesConclusionEnum.BACK_SIDE_MISSING.value -> {
                                extractedData?.let { saveMrz(it) }

                                if (checkAcceptableDocuments()) {
                                    goToBackDocumentPhoto()
                                } else {
                                    view.showErrorDialog(
                                        Localization.dictionary.document_errors_unacceptableDocumentType,
                                        String.empty
                                    )
                                    onRetakeClicked()
                                }
                            }
                            conclusion == DocumentSidesConclusionEnum.UNKNOWN_SIDES.value -> {
                                onRetakeClicked()
                                view.showErrorDialog(
                                    Localization.dictionary.document_badPhoto_noDocument,
                                    Localization.dictionary.global_shared_pleaseRetake
                                )
                            }
                        }
                    } else {
                        view.showError("Ooops: Something else went wrong")
                    }
                    view.hideLoading()
                }
            )
        } else {
            view.changePreviewVisibility(false)

            // Without the server step, docState alone decides: two-sided documents go to the back
            // guideline or back capture, any other state ends through onClickAgree.
            if (docState == DocumentState.FRONT_BACK || docState == DocumentState.TOP_BOTTOM) {
                if (documentTypeRepository.isShowGuideline()) {
                    navigateTo(Screens.BackGuideline)
                } else {
                    navigateTo(Screens.BackPhotoDocument)
                }
            } else {
                onClickAgree()
            }
        }
    }

    private fun goToBackDocumentPhoto() {
        view.changePreviewVisibility(false)
        // Marks the document as two-sided, since the server has just reported a back side to
        // capture.
        docState = DocumentState.FRONT_BACK

        addFlowItem(Screens.BackPhotoDocument.screenKey)

        if (documentTypeRepository.isShowGuideline()) {
            navigateTo(Screens.BackGuideline)
        } else {
            // Relies on addFlowItem having placed the back-side entry at the index
            // getIndexNextScreen returns.
            navigateToNextFlowScreen()
        }
    }

    private fun addFlowItem(id: String) {
        val newFlow = ScreenFlowItem(id, true)

        val flows = flowRepository.getActiveFlows()

        // Modifies the repository's active flow list in place
        val newFlows = flows as MutableList<ScreenFlowItem>
        // Skips the insert when an equal entry is already present, so repeated calls do not
        // duplicate the back screen.
        if (!newFlows.contains(newFlow)) {
            newFlows.add(flowRepository.getIndexNextScreen(), newFlow)
        }

        flowRepository.onUpdateFlows(newFlows)
    }

    override fun saveImage(image: Bitmap, context: Context) {
        this.context = context
        // Only the scaled copy is cached and written, so the preview and the uploaded file match.
        val scaledImage = FileEncodeUtils().scaleDocumentImage(image)
        imageFrontSide = scaledImage

        // The file is written under the app's private files directory with a fixed name, and the
        // repository receives the file returned by getImageFile.
        imageFrontSide?.let { image ->
            repository.onUpdateFrontDocumentMedia(
                FileEncodeUtils().getImageFile(
                    "${context.filesDir.absolutePath}/document_image_front",
                    image
                )
            )
        }
    }
}
