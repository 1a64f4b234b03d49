/*
 * A camera screen that photographs a document, crops the shot to the on-screen overlay frame, can
 * read a machine-readable zone from the crop, and hands the results to the presenter.
 * onActivityCreated builds textRecognizer and starts the presenter. onStart checks the camera
 * permission and then either shows PermissionRequestFragment or calls initCamera, which configures
 * the CameraView and attaches cameraListener and the button listeners. A snapshot from takePicture
 * reaches cameraListener, then convertToBitmap, resizeBitmapByFrame and cropBitmap, optionally
 * getMrz, and finally presenter.onPictureTaken. setDesignColorSchema stores mPrimaryColorHex,
 * which showErrorDialog reuses later.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.hide
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.mrz.MrzParser
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract
import com.sdk.getidlib.presentation.global.BaseContract
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.ui.view.blink.BlinkView

import java.util.Locale

abstract class PhotoDocumentFragment : BaseFragment<PhotoDocumentContract.Presenter>(),
    PhotoDocumentContract.View,
    PermissionRequestFragment.Listener {

    companion object {
        val TAG: String = PhotoDocumentFragment::class.java.simpleName

        /**
         * Joins the value of every text block that contains '<' into one string, in SparseArray
         * index order, with spaces removed and one block per line. It then parses the string and
         * passes the record to the callback. For example, blocks "AB<C D", "plain" and "12 <3"
         * give "AB<CD\n12<3". When items is null the callback is never called; when no block
         * contains '<', MrzParser.parse receives an empty string.
         */
        internal fun getMrz(items: SparseArray<TextBlock>?, saveMrzRecord: (MrzRecord?) -> Unit) {
            var mrz = String.empty
            items?.let {
                for (i in 0 until it.size()) {

                    if (it.valueAt(i).value.contains("<")) {

                        // The separator goes in only between blocks, so the joined text has no
                        // leading newline.
                        if (mrz.isNotEmpty()) mrz += "\n"
                        mrz += it.valueAt(i).value.replace(" ", "")
                    }
                }
                Log.e("MRZ", mrz)

                val mrzRecord = MrzParser.parse(mrz)

                saveMrzRecord(mrzRecord)
            }
        }
    }

    /**@see layoutRes in [BaseFragment]
     * */
    override val layoutRes: Int = R.layout.fragment_photo_document

    /**
     *
     * LIFECYCLE
     *
     */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // textRecognizer is lateinit, so it must exist before any picture callback reads it in
        // convertToBitmap.
        textRecognizer = TextRecognizer.Builder(requireActivity().applicationContext).build()

        // The presenter gets this view before onStart, so calls it makes back to the view during
        // start have a target.
        presenter.view = this

        presenter.onStart()

        // toLanguageTag gives a BCP 47 tag such as "en-US".
        presenter.getAcceptableCountryDocuments(Locale.getDefault().toLanguageTag())
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back from the settings screen after granting access
        // re-checks the permission and starts the camera.
        checkPermissionBeforeStartCamera()
    }

    /**
     * Detaches the listener added in initCamera so that pictures no longer reach this fragment
     * once its view is gone, and frees the recognizer that onActivityCreated builds with the view.
     */
    override fun onDestroyView() {
        requireView().findViewById<CameraView>(R.id.camera)
            .removeCameraListener(cameraListener)
        textRecognizer.release()
        super.onDestroyView()
    }

    /**
     *
     * PERMISSION LAYOUT
     *
     */

    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        // The go-to-settings click listener is attached only while the permission layout is shown
        // and is cleared when it is hidden.
        if (visibility) {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).show()

            requireView().findViewById<AppCompatTextView>(R.id.tvPermissionDescription).text =
                Localization.dictionary.global_shared_accessToCameraDescription_mobile
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).text =
                Localization.dictionary.global_shared_goToSettings_mobile

            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener {
                presenter.onClickToGoSettings()
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).gone()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener(null)
        }
    }

    /**
     *
     * PREVIEW
     *
     */

    override fun changePreviewVisibility(visibility: Boolean) {
        // tvUsePhoto is enabled here on every visibility change, whether the preview is shown or
        // hidden.
        requireView().findViewById<AppCompatTextView>(R.id.tvUsePhoto).isEnabled = true
        requireView().findViewById<ConstraintLayout>(R.id.clPhotoPreview).setVisibility(visibility, true)
    }

    /**
     *
     * CAMERA SETTINGS
     *
     */

    override fun openAppSettings() {
        val intent = Intent()
            .apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // Opens this app's details page in system settings; activity!! throws if the
                // fragment is detached.
                val uri = Uri.fromParts("package", activity!!.packageName, null)
                data = uri
            }
        startActivity(intent)
    }

    /**
     *
     * ONCLICK ACTION
     *
     */

    override fun takePicture() {
        // A snapshot is taken from the preview stream, and its result arrives in
        // cameraListener.onPictureTaken.
        requireView().findViewById<CameraView>(R.id.camera).takePictureSnapshot()
    }

    override fun blink() {
        requireView().findViewById<BlinkView>(R.id.blinkView).blink()
    }

    override fun showPreviewPicture(image: Bitmap) {
        requireView().findViewById<AppCompatImageView>(R.id.ivPreview).setImageBitmap(image)
    }

    /**
     *
     * PERMISSION
     *
     */

    override fun permissionGranted(permissionName: String) {
        // The camera is set up before the request fragment is removed.
        initCamera()
        removePermissionFragment()
    }

    override fun permissionDenied(messageDenied: String?) {
        // On denial the presenter decides what to show, and the permission fragment is removed in
        // both outcomes.
        presenter.permissionDenied()
        removePermissionFragment()
    }

    private fun checkPermissionBeforeStartCamera() {
        // True when CAMERA is not yet granted.
        if (checkIsNeedToShowCameraPermission())
            startPermissionFragment(Manifest.permission.CAMERA)
        else
            initCamera()
    }

    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)

        requireView().findViewById<CameraView>(R.id.camera).apply {
            // Binding to viewLifecycleOwner lets CameraView open and close along with this
            // fragment's view.
            setLifecycleOwner(viewLifecycleOwner)
            // Every start comes here again; the listener is added once.
            removeCameraListener(cameraListener)
            addCameraListener(cameraListener)
            audio = Audio.OFF
            engine = Engine.CAMERA2

            facing = Facing.BACK

            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)

            mode = Mode.PICTURE

            preview = Preview.GL_SURFACE
            useDeviceOrientation = false

            hdr = Hdr.ON
        }
        setListeners()
    }

    /**
     * apply makes the presenter the receiver, so onCaptureClicked, onRetakeClicked and
     * onUsePhotoClicked in the lambdas are presenter calls. The returned presenter is not used by
     * initCamera.
     */
    private fun setListeners(): PhotoDocumentContract.Presenter = presenter.apply {
        requireView().findViewById<AppCompatImageButton>(R.id.btnCapture)
            .setOnClickListener { onCaptureClicked() }

        requireView().findViewById<AppCompatTextView>(R.id.tvRetake)
            .setOnClickListener { onRetakeClicked() }

        requireView().findViewById<AppCompatTextView>(R.id.tvUsePhoto)
            .setOnClickListener {
                // Re-enabled when the preview visibility changes again
                requireView().findViewById<AppCompatTextView>(R.id.tvUsePhoto).isEnabled = false
                onUsePhotoClicked()
            }
    }

    private fun checkIsNeedToShowCameraPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            context!!,
            Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun startPermissionFragment(permission: String) {
        val permissionFragment = PermissionRequestFragment()
        permissionFragment.mListener = this

        val bundle = Bundle()
        // The requested permission travels to the fragment as a string argument under this key.
        bundle.putString("PERMISSION NAME", permission)
        permissionFragment.arguments = bundle

        // The fragment is added under PermissionRequestFragment.TAG so that
        // removePermissionFragment can find it by the same tag.
        fragmentManager!!.beginTransaction().add(
            R.id.fragment_permission,
            permissionFragment, PermissionRequestFragment.TAG
        ).commit()
    }

    /**@see cameraListener -> onPictureTaken
     * */
    private fun convertToBitmap(result: PictureResult) {

        // The start time is taken before the asynchronous conversion, so the logged time includes
        // the wait for the callback.
        val startTime = System.currentTimeMillis()

        // The result is delivered asynchronously. The picture is handed to the presenter even when
        // text detection is unavailable, and a failed conversion as null; once the user has left
        // the screen it is dropped, and the activity hides the loading shown for it.
        val host = activity as? BaseContract.View
        result.toBitmap(object : BitmapCallback {
            override fun onBitmapReady(bitmap: Bitmap?) {
                // A null view means onDestroyView has already run and released textRecognizer.
                // Returning here keeps detect and requireContext from running on a dead screen.
                if (view == null) {
                    host?.hideLoading()
                    return
                }
                if (bitmap == null) showToast("bitmap == null")
                val image = resizeBitmapByFrame(bitmap)

                // A frame exists only when the crop produced an image; otherwise the MRZ step
                // below is skipped.
                val frame = image?.let { Frame.Builder().setBitmap(it).build() }

                if (textRecognizer.isOperational) {
                    // getMrz calls its callback synchronously, so saveMrzRecord runs before
                    // onPictureTaken and the presenter already holds any record when it handles
                    // the picture.
                    if (frame != null && presenter.isMrzRequired()) getMrz(textRecognizer.detect(frame)) { presenter.saveMrzRecord(it) }
                } else Log.e("Download detector", "Detector dependencies are not yet available.")

                presenter.onPictureTaken(image, requireContext())
                val conversionTime = System.currentTimeMillis() - startTime
                Log.d("NV21", "Conversion to Bitmap: ${conversionTime}ms")
            }
        })
    }

    /**
     * Maps the overlay frame's view coordinates into bitmap pixels. The width scale is bitmap
     * width over screen width, and the height scale is bitmap height over camera view height.
     * Example: a 1080x1920 bitmap, a 540 px screen and a 960 px camera view give ratios of 2.0 and
     * 2.0. An overlay at x=20, y=100 with size 500x300 then becomes a crop at 40, 200 with size
     * 1000x600.
     */
    private fun resizeBitmapByFrame(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null

        val widthRatio = bitmap.width.toDouble() / resources.displayMetrics.widthPixels.toDouble()

        val heightRatio = bitmap.height.toDouble() / requireView().findViewById<CameraView>(R.id.camera).height.toDouble()

        val frameX =
            requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).x.toDouble() * widthRatio
        val frameY =
            requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).y.toDouble() * heightRatio
        val frameWidth =
            requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).width.toDouble() * widthRatio
        val frameHeight =
            requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).height.toDouble() * heightRatio

        return cropBitmap(bitmap, frameX, frameY, frameWidth, frameHeight)
    }

    private fun cropBitmap(
        bitmap: Bitmap,
        x: Double,
        y: Double,
        width: Double,
        height: Double
    ): Bitmap {
        // toInt truncates, so 40.9 becomes 40. Bitmap.createBitmap throws IllegalArgumentException
        // when the rectangle reaches past the bitmap's edges.
        return Bitmap.createBitmap(bitmap, x.toInt(), y.toInt(), width.toInt(), height.toInt())
    }

    /**
     * When the tagged fragment exists, the result comes from the try expression; when there is no
     * fragment, it is null. Callers here ignore the result.
     */
    private fun removePermissionFragment(): Int? {
        val fragment = fragmentManager!!.findFragmentByTag(PermissionRequestFragment.TAG)
        return if (fragment != null) {
            try {
                fragmentManager!!.beginTransaction().remove(fragment).commit()
            } catch (e: IllegalStateException) {
                // commit throws IllegalStateException after the host's state is saved; it is
                // logged here instead of crashing.
                Log.e(TAG, e.toString())
            }
        } else null
    }

    /**
     *
     * DESIGN COLOR SCHEMA
     *
     */

    private var designColorSchema: DesignColorSchema? = null

    /**
     * Colours are applied only for light themes, and mPrimaryColorHex is assigned only on that
     * branch. Color.parseColor throws IllegalArgumentException on a malformed hex string.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        if (design.isLightTheme) {
            mPrimaryColorHex = design.primaryColorHex
            mPrimaryColorHex?.let {
                val color = Color.parseColor(it)
                view!!.findViewById<AppCompatImageView>(R.id.viewOverlayFrame)
                    .drawable.setColorFilter(color, PorterDuff.Mode.SRC_OUT)
                view!!.findViewById<AppCompatImageView>(R.id.ivSadSmile)?.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN
                )
            }

            design.backgroundColorHex?.let {
                view!!.findViewById<ConstraintLayout>(R.id.clCameraPermission)?.background?.setTint(
                    Color.parseColor(it)
                )

                view!!.findViewById<AppCompatTextView>(R.id.tvGoToSettings)
                    ?.setTextColor(ColorTransparentUtils.transparentColor90(it))
            }

            design.textColorHex?.let {
                view!!.findViewById<AppCompatTextView>(R.id.tvPermissionDescription)
                    ?.setTextColor(ColorTransparentUtils.transparentColor60(it))
            }

            design.buttonTextColorHex?.let {
                view!!.findViewById<AppCompatTextView>(R.id.tvGoToSettings)
                    ?.background?.setColorFilter(ColorTransparentUtils.transparentColor80(it), PorterDuff.Mode.SRC_IN)
            }
        }

        // The schema is stored whether or not the light-theme branch ran.
        this.designColorSchema = design
    }

    override fun showErrorDialog(title: String, description: String) {
        requireView().findViewById<FrameLayout>(R.id.frameDocumentErrorDialog).show()

        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = title
        requireView().findViewById<AppCompatTextView>(R.id.tvDescription).text = description

        // Both the text button and the icon hide the dialog; each call to showErrorDialog replaces
        // their listeners.
        requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogAccept)
            .setOnClickListener {
                requireView().findViewById<FrameLayout>(R.id.frameDocumentErrorDialog).hide()
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivStatusDialogAccept).setOnClickListener {
            requireView().findViewById<FrameLayout>(R.id.frameDocumentErrorDialog).hide()
        }

        // The accept icon is tinted only when a primary colour has been set by
        // setDesignColorSchema.
        mPrimaryColorHex?.let {
            requireView().findViewById<AppCompatImageView>(R.id.ivStatusDialogAccept)
                .setColorFilter(ColorTransparentUtils.transparentColor80(it), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     *
     * TRANSLATE
     *
     */

    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvRetake).text =
            Localization.dictionary.global_shared_retake
        requireView().findViewById<AppCompatTextView>(R.id.tvUsePhoto).text =
            Localization.dictionary.global_shared_usePhoto_mobile
    }

    /**
     *
     * LISTENER
     *
     */

    private lateinit var textRecognizer: TextRecognizer

    /**
     * A single instance is kept for the fragment's lifetime, so removeCameraListener in initCamera
     * and onDestroyView matches the same object that addCameraListener added.
     */
    private val cameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            convertToBitmap(result)

        }
    }

}
