/*
 * Carries one error report as non-null strings: the session, device details, SDK version, the
 * message and its stack trace.
 */
package io.talbevo.sdk.core.domain.model

internal data class EventError(
    var sessionId: String,
    var deviceModel: String,
    var devicePlatform: String,
    var deviceVersion: String,
    var deviceManufacturer: String,
    var sdkVersion: String,
    var errorMessage: String,
    var stackTrace: String
)
