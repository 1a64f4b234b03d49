/*
 * Bottom sheet with camera and library options whose taps run callbacks that the code showing the
 * sheet assigns.
 */
package com.sdk.getidlib.ui.features.document_type

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import kotlinx.android.synthetic.main.dialog_pick_image.*

class PickImageDialogFragment : BottomSheetDialogFragment() {

    // Left unassigned unless the caller sets them; the click handlers check for that before
    // invoking.
    lateinit var pickImageFromCameraClicked: () -> Unit
    lateinit var pickImageFromLibraryClicked: () -> Unit

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        return inflater.inflate(R.layout.dialog_pick_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        document_image_camera.text = Localization.dictionary.global_shared_makePhoto
        document_image_library.text = Localization.dictionary.document_sourceChoice_galleryOption_mobile

        document_image_camera.setOnClickListener {
            // Without this check, a tap before the callback is assigned would throw
            // UninitializedPropertyAccessException; the tap is ignored instead.
            if (this::pickImageFromCameraClicked.isInitialized) {
                pickImageFromCameraClicked.invoke()
            }
        }

        document_image_library.setOnClickListener {
            if (this::pickImageFromLibraryClicked.isInitialized) {
                pickImageFromLibraryClicked.invoke()
            }
        }
    }
}
