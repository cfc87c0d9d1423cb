package io.talbevo.sdk.core.analytics

/**
 * Names the lifecycle step a Trace records within a flow.
 */
enum class TraceEvent {
    INIT, VIEW, START, COMPLETE, SKIP, FINISH
}
