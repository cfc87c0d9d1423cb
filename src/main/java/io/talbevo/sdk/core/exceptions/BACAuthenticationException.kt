package io.talbevo.sdk.core.exceptions

/**
 * Thrown when there is any error in Basic Access Control (BAC) authentication.
 */
class BACAuthenticationException : Exception {
    /**
     * Keeps the failure as the cause so its stack trace is preserved.
     */
    constructor(e: Exception) : super(e)
    constructor(message: String) : super(message)
}
