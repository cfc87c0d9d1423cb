/*
 * Plain Exception subclass that carries only a message string.
 */
package io.talbevo.sdk.core.exceptions

class ChipValidationFailedException(message: String) : Exception(message)
