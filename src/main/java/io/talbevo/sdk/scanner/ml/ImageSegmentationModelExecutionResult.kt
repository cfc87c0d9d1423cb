/*
 * Carries a nullable OpenCV Mat mask plus an execution log string.
 */
package io.talbevo.sdk.scanner.ml

import org.opencv.core.Mat

internal data class ImageSegmentationModelExecutionResult(
    val outputMask: Mat?,
    val executionLog: String,
)
