/*
 * Runs a face liveness check on screen: it gets camera permission, starts a front camera preview
 * and streams every preview frame as bytes to the presenter. The presenter answers through the
 * LivenessContract.View callbacks, which swap overlay dialogs: task prompts, a "done" prompt with
 * a short vibration, status dialogs for success, error and warning, and a fatal error screen. Most
 * callbacks post their work to the UI thread, so they can be called from other threads.
 * onActivityCreated must bind the views and the presenter before onStart checks permission and
 * starts the camera and recognition. The last design schema given is kept and applied again
 * whenever a status dialog opens.
 */
package com.sdk.getidlib.ui.features.liveness

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible

import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils.transparentColor60
import com.sdk.getidlib.app.utils.ColorTransparentUtils.transparentColor70
import com.sdk.getidlib.app.utils.ColorTransparentUtils.transparentColor80
import com.sdk.getidlib.app.utils.ColorTransparentUtils.transparentColor90
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.hide
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.liveness.LivenessContract
import com.sdk.getidlib.ui.global.BaseFragment

class LivenessFragment :
    BaseFragment<LivenessContract.Presenter>(),
    LivenessContract.View,
    PermissionRequestFragment.Listener {
    override val layoutRes = R.layout.fragment_liveness
    /**
     * Resolved on first use, which is in onActivityCreated; the `!!` throws NullPointerException
     * if GetIDFactory.di has not been set by then.
     */
    override val presenter: LivenessContract.Presenter by lazy { GetIDFactory.di!!.presentation.livenessCheck() }
    /**
     * Set only by setDesignColorSchema; readers must check isInitialized first, because reading it
     * unset throws UninitializedPropertyAccessException.
     */
    private lateinit var design: DesignColorSchema

    companion object {
        /**
         * Used as the log tag when removing the permission fragment fails.
         */
        val TAG: String = LivenessFragment::class.java.simpleName
    }

    /**
     * The frame processor is registered and presenter.view assigned before presenter.onStart, so
     * the presenter can already call back into this view when it starts.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        presenter.view = this
        presenter.onStart()
    }

    /**
     * Runs on every start, so a permission granted in system settings takes effect when the user
     * comes back.
     */
    override fun onStart() {
        super.onStart()
        checkPermissionBeforeStartCamera()
    }

    /**
     * true shows the permission panel with localized text and routes "go to settings" to the
     * presenter; false hides it and clears the click listener.
     */
    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        if (visibility) {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).show()
            requireView().findViewById<AppCompatTextView>(R.id.tvPermissionDescription).text =
                Localization.dictionary.global_shared_accessToCameraDescription_mobile
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).text =
                Localization.dictionary.global_shared_goToSettings_mobile
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings)
                .setOnClickListener { presenter.onClickToGoSettings() }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).gone()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener(null)
        }
    }

    /**
     * Opens the system details screen of this app, where camera permission can be granted;
     * activity!! throws if the fragment is detached.
     */
    override fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity!!.packageName, null)
        startActivity(intent)
    }

    /**
     * Shown only while neither the status dialog nor the command dialog is visible, so it never
     * covers them. Its accept button hides it and then reports to the presenter.
     */
    override fun showLivenessInfoDialog() {
        if (!requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog).isVisible
            && !requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog).isVisible
        ) {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog).show()
            requireView().findViewById<AppCompatImageView>(R.id.ivInfoDialogAccept)
                .setOnClickListener {
                    requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog).gone()
                    presenter.onClickStatusInfoDialog()
                }
        }
    }

    /**
     * The status success, error and warning dialogs share one frame and differ only in icon, texts
     * and the presenter callback the button calls.
     */
    override fun showLivenessCheckStatusOk() {
        showLivenessStatusDialog(
            R.drawable.ic_done_green,
            Localization.dictionary.global_shared_wellDone,
            Localization.dictionary.liveness_session_success,
            Localization.dictionary.global_shared_finish
        ) { presenter.onClickStatusOkDialog() }
    }

    override fun showLivenessCheckStatusError(text: String) {
        showLivenessStatusDialog(
            R.drawable.ic_error_icon,
            Localization.dictionary.global_shared_error,
            text,
            Localization.dictionary.global_shared_okGotIt
        ) { presenter.onClickStatusErrorDialog() }
    }

    override fun showLivenessWarning(text: String) {
        showLivenessStatusDialog(
            R.drawable.ic_warning,
            Localization.dictionary.global_session_warning,
            text,
            Localization.dictionary.global_shared_okGotIt
        ) { presenter.onClickStatusWarningDialog() }
    }

    /**
     * Example: detected "turnLeft", task "smile" gives the follow-instructions line, then "\n " +
     * detected label + " " + the turn-left name, then "\n " + expected label + " " + the smile
     * name.
     */
    override fun showLivenessWarningOtherAction(detected: String, task: String) {
        val fullDescription = Localization.dictionary.liveness_errors_followInstructions +
                "\n " + Localization.dictionary.liveness_session_detectedTask + " " + getActionName(detected) +
                "\n " + Localization.dictionary.liveness_session_expectedTask + " " + getActionName(task)
        showLivenessWarning(fullDescription)
    }

    /**
     * Maps action keys to localized names; an unknown key, including one with other letter case,
     * is returned unchanged.
     */
    private fun getActionName(task: String) = when (task) {
        "tiltLeft" -> Localization.dictionary.liveness_actions_tiltLeftActionName

        "closeEyes" -> Localization.dictionary.liveness_actions_closeEyesActionName

        "tiltRight" -> Localization.dictionary.liveness_actions_tiltRightActionName

        "turnRight" -> Localization.dictionary.liveness_actions_turnRightActionName

        "smile" -> Localization.dictionary.liveness_actions_smileActionName

        "turnLeft" -> Localization.dictionary.liveness_actions_turnLeftActionName

        else -> task
    }

    /**
     * The clLivenessError screen is only ever shown here, never hidden.
     */
    override fun showFatalErrorScreen() {
        // Posted to the UI thread: a refused session is reported from the socket's thread.
        requireActivity().runOnUiThread { requireView().findViewById<ConstraintLayout>(R.id.clLivenessError).show() }
    }

    /**
     * Hides the info dialog so the two never stack, fills the shared status frame and binds the
     * button to onClick. If the frame is not found, nothing happens. The design is applied again
     * so the accept icon keeps its tint.
     */
    private fun showLivenessStatusDialog(
        image: Int,
        title: String,
        description: String,
        buttonTitle: String,
        onClick: () -> Unit
    ) {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog)
                ?.apply {
                    requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog)?.gone()
                    requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog).show()
                    requireView().findViewById<AppCompatImageView>(R.id.ivStatus).setImageResource(image)
                    requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = title
                    requireView().findViewById<AppCompatTextView>(R.id.tvDescription).text = description
                    requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogAccept).text = buttonTitle
                    requireView().findViewById<AppCompatImageView>(R.id.ivStatusDialogAccept)
                        .setOnClickListener { onClick() }
                    if (this@LivenessFragment::design.isInitialized) {
                        setDesignColorSchema(design)
                    }
                }
        }
    }

    /**
     * Replaces the task dialog with the command dialog, shows one of two "done" texts picked at
     * random and vibrates for 150 ms.
     */
    override fun showLivenessCommandGood() {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog)?.gone()
            requireView().findViewById<FrameLayout>(R.id.frameLivenessTaskDialog)?.gone()
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog)?.show()

            val doneStrings = arrayOf(
                Localization.dictionary.global_shared_wellDone,
                Localization.dictionary.liveness_session_taskComplete
            )

            requireView().findViewById<AppCompatTextView>(R.id.tvCommand)?.apply {
                text = doneStrings.random()
            }

            // VibrationEffect exists only from API 26; older devices use the deprecated duration
            // overload with the same 150 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    .vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                (requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(150)
            }
        }
    }

    /**
     * Shows the task dialog, with this text, in place of the command and info dialogs.
     */
    private fun updateLivenessCommand(text: String) {
        // Posted to the UI thread, because the command callbacks can arrive from other threads.
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog)?.gone()
            requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog)?.gone()
            requireView().findViewById<FrameLayout>(R.id.frameLivenessTaskDialog)?.show()
            requireView().findViewById<AppCompatImageView>(R.id.ivTask)?.setImageResource(R.drawable.ic_face_simplified)
            requireView().findViewById<AppCompatTextView>(R.id.tvTask)?.text = text
        }
    }

    /**
     * All four command prompts go through updateLivenessCommand and differ only in the localized
     * text.
     */
    override fun showLivenessCommandSmile() {
        updateLivenessCommand(Localization.dictionary.liveness_actions_smileCommand)
    }

    override fun showLivenessCommandCloseEyes() {
        updateLivenessCommand(Localization.dictionary.liveness_actions_closeEyesCommand)
    }

    override fun showLivenessCommandTurnRight() {
        updateLivenessCommand(Localization.dictionary.liveness_actions_turnRightCommand)
    }

    override fun showLivenessCommandTurnLeft() {
        updateLivenessCommand(Localization.dictionary.liveness_actions_turnLeftCommand)
    }

    /**
     * Affects only the task and command dialogs; the status and info dialogs stay as they are.
     */
    override fun hideLivenessCommandDialog() {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessTaskDialog)?.hide()
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog)?.hide()
        }
    }

    /**
     * This frame also holds the success and error dialogs, so those are hidden as well.
     */
    override fun hideLivenessWarning() {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog)?.gone()
        }
    }

    /**
     * The camera is started before the permission fragment is removed.
     */
    override fun permissionGranted(permissionName: String) {
        initCamera()
        removePermissionFragment()
    }

    /**
     * The presenter decides what follows a denial; this fragment only removes the request UI.
     */
    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }

    /**
     * The ivOk button closes the whole host activity, not just this fragment.
     */
    private fun setViews() {
        requireView().findViewById<AppCompatImageView>(R.id.ivOk).setOnClickListener { requireActivity().finish() }
        // Every preview frame goes to the presenter, which passes it on while a task runs.
        requireView().findViewById<CameraView>(R.id.camera).addFrameProcessor { presenter.sendFrame(frameBytes(it)) }
    }

    /** Camera1 hands out NV21 bytes; Camera2 an Image, whose planes are copied out one after another. */
    private fun frameBytes(frame: Frame): ByteArray =
        if (frame.dataClass == ByteArray::class.java) frame.getData()
        else frame.getData<Image>().planes.map { ByteArray(it.buffer.remaining()).apply { it.buffer.get(this) } }
            .reduce { bytes, plane -> bytes + plane }

    /**
     * Without the grant, the request is delegated to PermissionRequestFragment, whose listener
     * methods resume the flow; with it, the camera starts directly.
     */
    private fun checkPermissionBeforeStartCamera() {
        if (checkIsNeedToShowCameraPermission()) {
            startPermissionFragment(Manifest.permission.CAMERA)
        } else {
            initCamera()
        }
    }

    /**
     * Hides any permission panel left from a denial, then sets up the preview. setLifecycleOwner
     * ties opening and closing the camera to the view lifecycle. The Camera2 engine delivers
     * frames as Image, which frameBytes flattens. Recognition starts only after the camera is set
     * up.
     */
    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)

        requireView().findViewById<CameraView>(R.id.camera).apply {
            setLifecycleOwner(viewLifecycleOwner)
            audio = Audio.OFF
            engine = Engine.CAMERA2
            facing = Facing.FRONT
            useDeviceOrientation = false
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            mode = Mode.PICTURE
            preview = Preview.GL_SURFACE
            hdr = Hdr.ON
        }

        presenter.startRecognize()
    }

    /**
     * Each colour group is applied only when its hex value is non-null, so a partial schema
     * changes only those views. Color.parseColor throws IllegalArgumentException for a malformed
     * hex string.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        this.design = design

        design.backgroundColorHex?.let { hexBackgroundColor ->
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission)?.background?.setTint(
                Color.parseColor(hexBackgroundColor)
            )

            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings)?.setTextColor(
                transparentColor90(hexBackgroundColor)
            )
        }

        design.primaryColorHex?.let { hexPrimaryColor ->
            for (imageViewId in arrayOf(R.id.ivTask, R.id.ivCommand)) {
                requireView().findViewById<AppCompatImageView>(imageViewId).setColorFilter(
                    (transparentColor80(hexPrimaryColor)),
                    PorterDuff.Mode.SRC_IN
                )
            }

            requireView().findViewById<AppCompatImageView>(R.id.ivSadSmile)
                ?.setColorFilter((transparentColor80(hexPrimaryColor)), PorterDuff.Mode.SRC_IN)

            // One tinted drawable instance is shared by all three checklist rows.
            val doneIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done).apply {
                addTint(hexPrimaryColor, true)
            }

            for (textViewId in arrayOf(R.id.tvFaceInFrame, R.id.tvOnlyYouInFrame, R.id.tvFaceIsWellLit)) {
                requireView().findViewById<TextView>(textViewId)
                    ?.setCompoundDrawablesWithIntrinsicBounds(doneIcon, null, null, null)
            }

            // Both accept icons are tinted here, which is why showLivenessStatusDialog applies the
            // design again after binding its dialog.
            for (imageViewId in arrayOf(R.id.ivInfoDialogAccept, R.id.ivStatusDialogAccept)) {
                requireView().findViewById<AppCompatImageView>(imageViewId).setColorFilter(
                    (transparentColor70(hexPrimaryColor)),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }

        design.textColorHex?.let { hexTextColor ->
            for (textViewId in arrayOf(R.id.tvAccept)) {
                requireView().findViewById<AppCompatTextView>(textViewId)?.setTextColor(
                    transparentColor60(hexTextColor)
                )
            }

            requireView().findViewById<AppCompatTextView>(R.id.tvPermissionDescription)
                ?.setTextColor(transparentColor60(hexTextColor))
        }

        design.buttonTextColorHex?.let { hexButtonTextColor ->
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings)?.background?.setColorFilter(
                (transparentColor80(hexButtonTextColor)),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * True when camera permission is missing, that is, when it still has to be requested.
     */
    private fun checkIsNeedToShowCameraPermission() =
        ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

    /**
     * The fragment goes into the fragment_permission container under
     * PermissionRequestFragment.TAG, so removePermissionFragment can find it later. This fragment
     * becomes its listener, and the permission name is passed under the "PERMISSION NAME" argument
     * key. fragmentManager!! throws if the fragment is detached.
     */
    private fun startPermissionFragment(permission: String) {
        PermissionRequestFragment().apply {
            mListener = this@LivenessFragment
            arguments = Bundle().apply {
                putString("PERMISSION NAME", permission)
            }
        }.let { fragment ->
            fragmentManager!!.beginTransaction().apply {
                add(R.id.fragment_permission, fragment, PermissionRequestFragment.TAG)
                commit()
            }
        }
    }

    /**
     * Does nothing when no fragment with that tag is present. commit throws IllegalStateException
     * once the fragment manager has saved its state; that case is logged and the fragment is left
     * in place.
     */
    private fun removePermissionFragment() =
        fragmentManager!!.findFragmentByTag(PermissionRequestFragment.TAG)?.let { permissionFragment ->
            try {
                fragmentManager!!.beginTransaction().remove(permissionFragment).commit()
            } catch (e: IllegalStateException) {
                Log.e(TAG, e.toString())
            }
        }

    /**
     * Fills the fixed texts of the info checklist, the info dialog button and the fatal error
     * screen from the current localization dictionary.
     */
    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvLivenessTitle).text =
            Localization.dictionary.liveness_info_title

        requireView().findViewById<AppCompatTextView>(R.id.tvFaceInFrame).text =
            Localization.dictionary.liveness_info_faceInFrame

        requireView().findViewById<TextView>(R.id.tvOnlyYouInFrame).text = Localization.dictionary.liveness_info_alone

        requireView().findViewById<AppCompatTextView>(R.id.tvFaceIsWellLit).text =
            Localization.dictionary.liveness_info_wellLit

        requireView().findViewById<AppCompatTextView>(R.id.tvInfoDialogAccept).text =
            Localization.dictionary.liveness_preparations_next_mobile

        requireView().findViewById<AppCompatTextView>(R.id.tvError).text = Localization.dictionary.errors_verifyData_title

        requireView().findViewById<AppCompatTextView>(R.id.tvErrorDescription).text =
            Localization.dictionary.errors_verifyData_description

        requireView().findViewById<AppCompatTextView>(R.id.tvOk).text = Localization.dictionary.liveness_session_ok
    }
}
