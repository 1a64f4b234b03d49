package com.sdk.getidlib.ui.common

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.setVisibility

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
    val permissionFragment = PermissionRequestFragment()
    permissionFragment.mListener = this
    permissionFragment.arguments = Bundle().apply { putString("PERMISSION NAME", permission) }
    childFragmentManager.beginTransaction().add(permissionFragment, PermissionRequestFragment.TAG).commit()
}

internal fun Fragment.showCameraPermissionLayout(visibility: Boolean, onGoToSettings: () -> Unit) {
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
 * Opens this app's details page, where the camera can be allowed again.
 */
internal fun Fragment.startAppSettings() {
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", requireContext().packageName, null))
    )
}
