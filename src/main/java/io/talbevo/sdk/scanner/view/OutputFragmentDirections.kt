package io.talbevo.sdk.scanner.view

import androidx.navigation.NavDirections
import io.talbevo.sdk.core.domain.model.Document

/**
 * The output screen's actions: back to the camera or to the upload screen, with the error to show.
 */
class OutputFragmentDirections private constructor() {
    companion object {
        /**
         * Both carry the document and an error for the destination to show; null means there is
         * none.
         */
        fun actionOutputFragmentToCameraFragment(document: Document, error: Throwable?): NavDirections =
            ActionOutputFragmentToCameraFragment(document, error)

        fun actionOutputFragmentToUploadFragment(document: Document, error: Throwable?): NavDirections =
            ActionOutputFragmentToUploadFragment(document, error)
    }
}
