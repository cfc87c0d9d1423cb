package io.talbevo.sdk.core.exceptions

/**
 * Thrown when chip reading is not supported for the given document
 */
class ReaderNotSupportedException(message: String) : Exception(message)
