/*
 * Holds an error code and message, both defaulting to empty strings.
 */
package io.talbevo.sdk.core.network

data class ErrorResponse(
    var error: String = "",
    var message: String = ""
)
