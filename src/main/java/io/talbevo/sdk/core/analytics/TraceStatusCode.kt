package io.talbevo.sdk.core.analytics

/**
 * Reason codes for a Trace, grouped by prefix. The general codes come first, then SCAN_ for
 * document scanning, READ_ for NFC chip reading and FACE_ for face checks. Two entries are marked
 * deprecated.
 */
enum class TraceStatusCode {

    USER_CANCEL,
    SESSION_EXPIRED,
    UNEXPECTED_ERROR,
    @Deprecated("")
    SESSION_INVALIDATED,

    SCAN_DOCUMENT_FRONT_BACK_MISMATCH,
    SCAN_DOCUMENT_NOT_RECOGNIZED,
    SCAN_DOCUMENT_EXPIRED,

    READ_DOCUMENT_DISCONNECTED,
    @Deprecated("")
    READ_DOCUMENT_INVALID_SIGNATURE,
    READ_AUTHENTICATION_FAILED,
    READ_NFC_UNAVAILABLE,
    READ_NFC_DOCUMENT_NOT_SUPPORTED,
    READ_DOCUMENT_VALIDATION_FAILED,
    READ_CHIP_VALIDATION_FAILED,

    FACE_LIVENESS_FAILED,
    FACE_NO_MATCH,
    FACE_TIMEOUT,
    FACE_RECOGNITION_TOO_MANY_ATTEMPTS
}
