package io.talbevo.sdk.core.analytics

/**
 * The dispatcher calls trace on a two-thread pool, so calls may overlap and run off the main
 * thread.
 */
interface Tracer {
    fun trace(trace: Trace)
}
