/*
 * Wraps a TensorFlow Lite Interpreter and turns raw float mask output into an OpenCV image.
 * describe reports the input size and executionTime. bufferToMat reads a 256×256 float mask and
 * repacks it as a four-channel 8-bit Mat of grey pixels.
 */
package io.talbevo.sdk.scanner.ml

import android.graphics.Color
import android.os.Build
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.tensorflow.lite.Interpreter

internal class ImageSegmentationModelExecutor(val interpreter: Interpreter) {
    var executionTime = 0L

    fun describe(): String {
        return "Model type: ImageSegmentationModelExecutor\n" +
                "Input Image Size: $INPUT_IMAGE_SIZE x $INPUT_IMAGE_SIZE\n" +
                "Model execution time: $executionTime ms\n"
    }

    fun bufferToMat(buffer: ByteBuffer): Mat? {
        // Reading starts at position 0 whatever position the caller left, so the same buffer can
        // be converted again.
        buffer.rewind()

        // An empty buffer gives null. Otherwise the buffer must hold 65,536 floats in its own byte
        // order, or the reads throw.
        if (buffer.remaining() == 0) {
            return null
        }

        val pixels = IntArray(OUTPUT_IMAGE_SIZE * OUTPUT_IMAGE_SIZE)
        for (i in 0 until OUTPUT_IMAGE_SIZE * OUTPUT_IMAGE_SIZE) {
            val pixelValue = buffer.float

            // Each mask value becomes an opaque grey ARGB pixel
            pixels[i] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Color.valueOf(pixelValue, pixelValue, pixelValue).toArgb()
            } else {
                // Scales 0..1 to 0..255 with rounding to nearest. For example, 0.5 gives 128,
                // which packs to 0xFF808080.
                val intValue = (pixelValue * 255 + 0.5f).toInt()
                0xFF000000.toInt() or (intValue shl 16) or (intValue shl 8) or intValue
            }
        }

        // 65,536 pixels at 4 bytes each gives 262,144 bytes, one byte per channel.
        val byteBuffer = ByteBuffer.allocateDirect(pixels.size * PIXEL_SIZE)
        // Because R, G and B are equal, native order only decides where the alpha byte lands.
        byteBuffer.order(ByteOrder.nativeOrder())

        byteBuffer.asIntBuffer().put(pixels).rewind()

        return Mat(OUTPUT_IMAGE_SIZE, OUTPUT_IMAGE_SIZE, CvType.CV_8UC4, byteBuffer)
    }

    private companion object {
        const val INPUT_IMAGE_SIZE = 256
        const val OUTPUT_IMAGE_SIZE = 256
        const val PIXEL_SIZE = 4
    }
}
