/*
 * Handles the back side capture on top of BasePhotoDocumentPresenter. An image kept from an
 * earlier visit is decoded at construction and previewed on start. Retake drops it from memory and
 * from the repository. Using the photo hides the preview and goes on through onClickAgree. A new
 * capture is scaled and written to one fixed file in the app's files directory.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository

/**
 * Presenter for the back side of a two-sided document, shown after the front was accepted.
 */
class BackPhotoDocumentPresenter(
    repository: PhotoRepository,
    documentTypeRepository: DocumentTypeRepository,
    formRepository: FormRepository
) : BasePhotoDocumentPresenter(repository, documentTypeRepository, formRepository) {

    override var flowScreen: String? = Screens.BackPhotoDocument.screenKey
    override var eventScreenName: String? = "back"

    // A back image kept from an earlier visit is shown again.
    private var imageBackSide: Bitmap? = repository.getBackDocumentMedia()?.let { BitmapFactory.decodeFile(it.path) }

    override fun onStart() {
        super.onStart()

        imageBackSide?.let { showPreview(it) }
        view.changeTitleToolbar(Localization.dictionary.document_shared_documentPhoto)
        // The !! holds, since eventScreenName is set above and never cleared here.
        eventsRepository.sendStatusOpenedScreen(eventScreenName!!) {
            showDialogEaAlreadyExists()
        }
    }

    override fun onRetakeClicked() {
        imageBackSide = null
        // Clearing the repository too means a later visit does not restore the dropped image.
        repository.onUpdateBackDocumentMedia(null)
        view.changePreviewVisibility(false)
    }

    override fun onUsePhotoClicked() {
        view.changePreviewVisibility(false)
        onClickAgree()
    }

    /**
     * Like the front side, the scaled copy is what is kept and sent.
     */
    override fun saveImage(image: Bitmap, context: Context) {
        imageBackSide = FileEncodeUtils().scaleDocumentImage(image)

        imageBackSide?.let { scaledImage ->
            repository.onUpdateBackDocumentMedia(
                FileEncodeUtils().getImageFile(
                    "${context.filesDir.absolutePath}/document_image_back",
                    scaledImage
                )
            )
        }
    }
}
