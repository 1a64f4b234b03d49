/*
 * Helpers shared by the camera screens: permission checks and requests, the layout shown for the
 * camera permission, and the front camera setup. The fragments using them must be
 * PermissionRequestFragment listeners, so an already granted camera and a request that is granted
 * both end in the same permissionGranted call.
 */
package com.sdk.getidlib.ui.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.config.DesignColorSchema

/**
 * Permission handling shared by the camera screens whose layouts hold llCameraPermission,
 * tvPermissionDescription and tvGoToSettings.
 */
internal fun Fragment.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks for the permission; the answer comes to the fragment's Listener methods.
 */
internal fun <F> F.requestPermission(permission: String) where F : Fragment, F : PermissionRequestFragment.Listener {
    // A headless fragment in the child fragment manager does the asking and reports back through
    // mListener. The permission name travels in its arguments under "PERMISSION NAME".
    val permissionFragment = PermissionRequestFragment()
    permissionFragment.mListener = this
    permissionFragment.arguments = Bundle().apply { putString("PERMISSION NAME", permission) }
    // commit is asynchronous, so the request starts when the transaction runs, not during this
    // call.
    childFragmentManager.beginTransaction().add(permissionFragment, PermissionRequestFragment.TAG).commit()
}

/**
 * Goes on when the camera is allowed, else asks for it; on every start, as settings can revoke it.
 */
internal fun <F> F.checkCameraPermission() where F : Fragment, F : PermissionRequestFragment.Listener {
    // When the permission is already granted the listener is called at once, so the screen's
    // permissionGranted handles both paths.
    if (isPermissionGranted(Manifest.permission.CAMERA)) permissionGranted(Manifest.permission.CAMERA)
    else requestPermission(Manifest.permission.CAMERA)
}

internal fun Fragment.showCameraPermissionLayout(visibility: Boolean, onGoToSettings: () -> Unit) {
    // The click listener is set only while the layout is shown and is cleared when it is hidden,
    // so a hidden link cannot open the settings screen.
    requireView().findViewById<View>(R.id.llCameraPermission).setVisibility(visibility, true)
    requireView().findViewById<View>(R.id.tvGoToSettings)
        .setOnClickListener(if (visibility) View.OnClickListener { onGoToSettings() } else null)
}

internal fun Fragment.translateCameraPermissionLayout() {
    requireView().findViewById<TextView>(R.id.tvPermissionDescription).text =
        Localization.dictionary.global_shared_accessToCameraDescription_mobile
    requireView().findViewById<TextView>(R.id.tvGoToSettings).text = Localization.dictionary.global_shared_goToSettings_mobile
}

/**
 * Tints the permission layout's background and, at 60%, its description with the design's colours.
 */
internal fun Fragment.tintCameraPermissionLayout(design: DesignColorSchema) {
    design.backgroundColorHex?.let {
        // Tints the existing background drawable; a layout without a background is left as it is.
        requireView().findViewById<View>(R.id.llCameraPermission).background?.setTint(Color.parseColor(it))
    }
    design.textColorHex?.let {
        requireView().findViewById<TextView>(R.id.tvPermissionDescription)
            .setTextColor(ColorTransparentUtils.transparentColor60(it))
    }
}

/**
 * Sets up the front camera (R.id.camera) in mode, with audio, for the listener; it opens and closes
 * with the view.
 */
internal fun Fragment.startFrontCamera(listener: CameraListener, mode: Mode, audio: Audio) {
    requireView().findViewById<CameraView>(R.id.camera).apply {
        // requireView and viewLifecycleOwner both need the fragment's view, so this must run
        // between onViewCreated and onDestroyView, or it throws.
        setLifecycleOwner(viewLifecycleOwner)
        // Removing first keeps a repeated call from registering the same listener twice, which
        // would deliver each event twice.
        removeCameraListener(listener)
        addCameraListener(listener)
        engine = Engine.CAMERA2
        facing = Facing.FRONT
        this.mode = mode
        this.audio = audio
        preview = Preview.GL_SURFACE
        // The physical orientation of the device is not used to orient the captured output.
        useDeviceOrientation = false
    }
}

/**
 * Opens this app's details page, where the camera can be allowed again.
 */
internal fun Fragment.startAppSettings() {
    // The "package:" URI with this app's name is the form the app details settings action expects.
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", requireContext().packageName, null))
    )
}
