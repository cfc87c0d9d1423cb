package io.talbevo.sdk.core.exceptions

/**
 * Thrown when the device is not supported by the SDK
 */
class UnsupportedDeviceException(message: String) : Exception(message)
