/*
 * Data holder pairing one float score with an execution log string.
 */
package io.talbevo.sdk.scanner.ml

internal data class CardSideClassifierModelExecutionResult(
    val score: Float,
    val executionLog: String,
)
