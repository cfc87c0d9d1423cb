package io.talbevo.sdk.core.exceptions

/**
 * Wrapper for API Error
 */
class ApiException(val errorCode: Int,
                   val errorMessage: String,
                   val errorReason: String) : Exception(errorMessage)
