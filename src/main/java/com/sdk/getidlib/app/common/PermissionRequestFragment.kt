/*
 * A fragment without a view asks for one runtime permission named in its arguments, reports
 * granted or denied to mListener, then takes itself out of its parent manager. Only a fresh
 * creation launches the request. The system's answer and a missing permission name both end in
 * onPermissionResult.
 */
package com.sdk.getidlib.app.common

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * A fragment without a view that asks for the permission named in its arguments
 * (PERMISSION_NAME), reports the answer to mListener and then removes itself.
 */
class PermissionRequestFragment : Fragment() {

    interface Listener {
        fun permissionGranted(permissionName: String)

        fun permissionDenied(messageDenied: String?)
    }

    /**
     * A plain field, so after a re-creation it is null again and answers reach no one until it is
     * set anew.
     */
    var mListener: Listener? = null

    private val permissionName: String?
        get() = arguments?.getString(PERMISSION_NAME)

    /**
     * Registered in a property initializer, so registration happens before the fragment is
     * created, as the Activity Result API requires.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the answer to the first request is still delivered, so it is not
        // asked again.
        if (savedInstanceState == null) {
            val permission = permissionName
            if (permission == null) {
                // With no permission name nothing is asked and the result counts as a denial.
                onPermissionResult(false)
            } else {
                permissionRequest.launch(permission)
            }
        }
    }

    private fun onPermissionResult(granted: Boolean) {
        val permission = permissionName
        if (granted && permission != null) {
            mListener?.permissionGranted(permission)
        } else {
            mListener?.permissionDenied("Permission denied: ${permission ?: "no permission named"}")
        }
        removeSelf()
    }

    /**
     * The listener may already have removed this fragment; then nothing is left to do.
     */
    private fun removeSelf() {
        if (isAdded && !isRemoving) {
            // Allowing state loss lets the removal go through even when the answer arrives after
            // the state was saved.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        val TAG: String = PermissionRequestFragment::class.java.simpleName
        private const val PERMISSION_NAME = "PERMISSION NAME"
    }
}
