/*
 * Lets the user pick document images from the gallery instead of the camera. The presenter is
 * attached and started in onActivityCreated, and it reports through getDocState whether the
 * document has one side or two. That state decides whether an image from the front picker is
 * tagged SINGLE_IMAGE or FRONT_IMAGE. Each picked image is decoded, previewed, scanned for a
 * machine-readable zone when required, and handed to the presenter.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextRecognizer
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract.Companion.BACK_IMAGE
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract.Companion.FRONT_IMAGE
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract.Companion.SINGLE_IMAGE
import com.sdk.getidlib.ui.common.setAcceptButtonState
import com.sdk.getidlib.ui.common.setOnAcceptClickListener
import com.sdk.getidlib.ui.common.startAppSettings
import com.sdk.getidlib.ui.global.BaseFragment

/**
 * The document's pictures come from the gallery: the user picks the front (or the only) side and,
 * for two-sided documents, the back; the presenter checks them and enables accept.
 */
internal class LibraryPhotoDocumentFragment : BaseFragment<LibraryPhotoDocumentContract.Presenter>(),
    LibraryPhotoDocumentContract.View {

    override val layoutRes: Int = R.layout.fragment_library_photo_document

    /**
     * The presenter is built on first access from the SDK's dependency container, and the !!
     * throws if that container is missing.
     */
    override val presenter: LibraryPhotoDocumentContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.libraryPhotoDocument()
    }

    /**
     * The front picker's result reads this to choose SINGLE_IMAGE or FRONT_IMAGE; it stays SINGLE
     * until the presenter calls getDocState.
     */
    private var docState = DocumentState.SINGLE

    // One picker per side, each handing its picture on as that side.
    private val frontPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onImagePicked(it, if (docState == DocumentState.SINGLE) SINGLE_IMAGE else FRONT_IMAGE) }
    }

    /**
     * Back images are always tagged BACK_IMAGE, whatever docState holds.
     */
    private val backPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onImagePicked(it, BACK_IMAGE) }
    }

    /**
     * onActivityCreated is deprecated in the fragment library, hence the suppression.
     */
    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.view = this
        // Both pickers accept any image type, and the result callbacks above handle what comes
        // back.
        requireView().findViewById<TextView>(R.id.tvPickFront).setOnClickListener { frontPicker.launch(IMAGE_TYPES) }
        requireView().findViewById<TextView>(R.id.tvPickBack).setOnClickListener { backPicker.launch(IMAGE_TYPES) }
        requireView().setOnAcceptClickListener { presenter.onClickAgree() }
        presenter.onStart()
        // Pictures kept from an earlier visit count as well.
        presenter.changeAcceptButtonState()
    }

    private fun onImagePicked(uri: Uri, imageType: Int) {
        // runCatching turns a failing stream into null, and decodeStream also yields null for data
        // that is not an image, so both cases reach the error dialog.
        val bitmap = runCatching {
            requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
        if (bitmap == null) {
            showErrorDialog(Localization.dictionary.document_badPhoto_noDocument, Localization.dictionary.global_shared_pleaseRetake)
            return
        }
        // The preview is shown first, then the optional MRZ read runs, then the image is saved.
        if (imageType == BACK_IMAGE) showBackPreview(bitmap) else showFrontPreview(bitmap, imageType == SINGLE_IMAGE)
        // The text recognizer runs only when the presenter says the MRZ is required.
        if (presenter.isMrzRequired()) readMrz(bitmap)
        presenter.saveImage(bitmap, requireContext(), imageType)
    }

    /**
     * Reads the machine-readable zone off the picture, as the camera screen does.
     */
    private fun readMrz(bitmap: Bitmap) {
        // A recognizer is built for each image and released afterwards, whether or not it was
        // operational; if it is not operational, no MRZ is read.
        val textRecognizer = TextRecognizer.Builder(requireActivity().applicationContext).build()
        if (textRecognizer.isOperational) {
            // Each record getMrz yields is stored with the presenter.
            PhotoDocumentFragment.getMrz(textRecognizer.detect(Frame.Builder().setBitmap(bitmap).build())) {
                presenter.saveMrzRecord(it)
            }
        }
        textRecognizer.release()
    }

    override fun setTranslation() {
        requireView().findViewById<TextView>(R.id.tvPickFront).text = Localization.dictionary.document_sourceChoice_galleryOption_mobile
        requireView().findViewById<TextView>(R.id.tvPickBack).text = Localization.dictionary.document_sourceChoice_galleryOption_mobile
        requireView().findViewById<TextView>(R.id.tvBackSide).setText(R.string.library_document_back)
        requireView().findViewById<TextView>(R.id.tvGoToSettings).text = Localization.dictionary.global_shared_goToSettings_mobile
    }

    override fun getDocState(docState: DocumentState) {
        // The state is stored first, so images picked after this call are tagged to match it.
        this.docState = docState
        // A single-sided document gets the single title and no back-side row.
        requireView().findViewById<TextView>(R.id.tvFrontSide).setText(
            if (docState == DocumentState.SINGLE) R.string.library_document_single else R.string.library_document_front
        )
        requireView().findViewById<View>(R.id.llBackSide).setVisibility(docState != DocumentState.SINGLE, true)
    }

    override fun showFrontPreview(bitmap: Bitmap, isSingleImage: Boolean) {
        // The title follows the image's tag, so a SINGLE_IMAGE preview relabels the front row as
        // the single side.
        requireView().findViewById<TextView>(R.id.tvFrontSide).setText(
            if (isSingleImage) R.string.library_document_single else R.string.library_document_front
        )
        requireView().findViewById<ImageView>(R.id.ivFrontPreview).setImageBitmap(bitmap)
    }

    override fun showBackPreview(bitmap: Bitmap) {
        requireView().findViewById<ImageView>(R.id.ivBackPreview).setImageBitmap(bitmap)
    }

    override fun clearPreview(isFrontPreview: Boolean) {
        // Setting a null drawable leaves the ImageView empty for the chosen side.
        requireView().findViewById<ImageView>(if (isFrontPreview) R.id.ivFrontPreview else R.id.ivBackPreview)
            .setImageDrawable(null)
    }

    override fun changePreviewVisibility(visibility: Boolean) {
        requireView().findViewById<View>(R.id.llPreviews).setVisibility(visibility, false)
    }

    override fun changeAcceptButtonState(acceptButtonEnabled: Boolean) =
        requireView().setAcceptButtonState(acceptButtonEnabled, mPrimaryColorHex)

    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        requireView().findViewById<TextView>(R.id.tvGoToSettings).apply {
            setVisibility(visibility, true)
            // The click handler exists only while the settings prompt is visible; hiding the
            // prompt removes the listener.
            setOnClickListener(if (visibility) View.OnClickListener { presenter.onClickToGoSettings() } else null)
        }
    }

    override fun openAppSettings() = startAppSettings()

    override fun showErrorDialog(title: String, description: String) {
        // A one-button dialog; its OK button only closes it.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(description)
            .setPositiveButton(Localization.dictionary.global_shared_okGotIt, null)
            .show()
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // The colour is kept for later accept-button redraws.
        mPrimaryColorHex = design.primaryColorHex
        // The root's background is tinted only when both a colour and a background drawable exist.
        design.backgroundColorHex?.let { requireView().background?.setTint(Color.parseColor(it)) }
        design.textColorHex?.let { hex ->
            listOf(R.id.tvFrontSide, R.id.tvBackSide).forEach {
                requireView().findViewById<TextView>(it).setTextColor(Color.parseColor(hex))
            }
        }
    }

    private companion object {
        /**
         * Wildcard MIME type given to GetContent, so any image the gallery offers may be chosen.
         */
        const val IMAGE_TYPES = "image/*"
    }
}
