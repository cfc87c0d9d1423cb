package io.talbevo.sdk.core.analytics

/**
 * Gives the outcome of a traced event, success or failure.
 */
enum class TraceStatus {
    SUCCESS, FAILURE
}
