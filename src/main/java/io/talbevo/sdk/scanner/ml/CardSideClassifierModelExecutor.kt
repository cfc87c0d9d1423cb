/*
 * Wraps a TensorFlow Lite Interpreter and builds a readable description of it. The description
 * gives the fixed 128 square input size and the current executionTime, which stays 0 until
 * something assigns it.
 */
package io.talbevo.sdk.scanner.ml

import org.tensorflow.lite.Interpreter

internal class CardSideClassifierModelExecutor(val interpreter: Interpreter) {
    var executionTime = 0L

    fun describe(): String {
        return "Model type: CardSideClassifierModelExecutor\n" +
                "Input Image Size: ${INPUT_IMAGE_SIZE} x ${INPUT_IMAGE_SIZE}\n" +
                "Model execution time: ${executionTime} ms\n"
    }

    private companion object {
        const val INPUT_IMAGE_SIZE = 128f
    }
}
