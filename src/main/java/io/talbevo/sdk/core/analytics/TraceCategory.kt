package io.talbevo.sdk.core.analytics

/**
 * Names the top-level flow a Trace belongs to.
 */
enum class TraceCategory {
    SDK, ENROLLMENT, ACCOUNT_RECOVERY, FACE_SESSION
}
