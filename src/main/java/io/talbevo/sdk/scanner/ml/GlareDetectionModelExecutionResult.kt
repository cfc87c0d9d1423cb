/*
 * Holds a clear score and a glare score plus a log.
 */
package io.talbevo.sdk.scanner.ml

internal data class GlareDetectionModelExecutionResult(
    val clearScore: Float,
    val glareScore: Float,
    val executionLog: String,
)
