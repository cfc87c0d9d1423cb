/*
 * Holds blur and clear scores together with an execution log.
 */
package io.talbevo.sdk.scanner.ml

internal data class ImageQualityModelExecutionResult(
    val blurScore: Float,
    val clearScore: Float,
    val executionLog: String,
)
