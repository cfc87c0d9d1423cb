package io.talbevo.sdk.core.analytics

/**
 * Names the screen of a flow that a Trace refers to.
 */
enum class TracePage {
    SCAN, READ, FACE, BACKGROUND_CHECK
}
