package io.talbevo.sdk.scanner.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import io.talbevo.sdk.R

/**
 * The camera screen's actions: back to the permission step or to the progress dialog.
 */
class CameraFragmentDirections private constructor() {
    companion object {
        /**
         * Action-only directions: neither move carries arguments.
         */
        fun actionCameraToPermissions(): NavDirections =
            ActionOnlyNavDirections(R.id.action_camera_to_permissions)

        fun actionCameraToProgressDialog(): NavDirections =
            ActionOnlyNavDirections(R.id.action_camera_to_progress_dialog)
    }
}
