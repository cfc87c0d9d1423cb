/*
 * Gates the scanner on the camera permission: when it is already granted the fragment goes
 * straight to the camera screen; otherwise it asks for it and handles the answer. The camera
 * screen always receives the Document found in the activity intent extras under KEY_DOCUMENT. A
 * refusal shows a toast and ends the activity with RESULT_CANCELED.
 */
package io.talbevo.sdk.scanner.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import io.talbevo.sdk.R
import io.talbevo.sdk.core.KEY_DOCUMENT
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.utils.ToastUtils

/**
 * A fragment for handling camera permissions.
 */
class PermissionsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Registered and launched inside onCreate, since the result API needs registration
            // before the fragment starts; the callback receives true only when the user grants the
            // camera permission.
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { onPermissionResult(it) }.launch(
                Manifest.permission.CAMERA
            )
        } else {
            Navigation
                .findNavController(requireActivity(), R.id.container)
                .navigate(
                    PermissionsFragmentDirections.actionPermissionsToCamera(
                        requireActivity().intent?.extras?.getParcelable<Parcelable>(
                            KEY_DOCUMENT
                        ) as Document
                    )
                )
        }
    }

    private fun onPermissionResult(permitted: Boolean) {
        if (permitted) {
            Navigation
                .findNavController(requireActivity(), R.id.container)
                .navigate(
                    PermissionsFragmentDirections.actionPermissionsToCamera(
                        requireActivity().intent?.extras?.getParcelable<Parcelable>(
                            KEY_DOCUMENT
                        ) as Document
                    )
                )
        } else {
            // After the toast the activity returns RESULT_CANCELED with no data and closes.
            ToastUtils.showToast(requireContext(), R.string.uq_error_permission_denied)
            requireActivity().apply {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }
}
