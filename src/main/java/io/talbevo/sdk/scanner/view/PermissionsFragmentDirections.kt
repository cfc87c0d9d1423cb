package io.talbevo.sdk.scanner.view

import androidx.navigation.NavDirections
import io.talbevo.sdk.core.domain.model.Document

/**
 * The permission step's one action: to the camera, without an error to show.
 */
class PermissionsFragmentDirections private constructor() {
    companion object {
        /**
         * The error is always null on this move.
         */
        fun actionPermissionsToCamera(document: Document): NavDirections =
            ActionPermissionsToCamera(document, null)
    }
}
