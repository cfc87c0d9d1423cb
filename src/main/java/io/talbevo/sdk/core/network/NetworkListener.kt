package io.talbevo.sdk.core.network

/**
 * Told when a network error ends the screen: BaseActivity finishes with the status.
 */
interface NetworkListener {
    fun finishWithError(success: Boolean, errorCode: ErrorStatus)
}
