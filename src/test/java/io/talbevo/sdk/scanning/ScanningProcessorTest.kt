package io.talbevo.sdk.scanning

import io.talbevo.sdk.scanning.n.ScanningProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

// Robolectric like every other test: the native libraries bind to the one sandbox's class loader.
@RunWith(RobolectricTestRunner::class)
class ScanningProcessorTest {
    init {
        Class.forName(ScanningProcessor::class.java.name) // loads the libraries before the first Mat
    }

    /**
     * At 640x400 from (300,150), the card spans x 300 to 940 and y 150 to 550 of the frame.
     */
    private val card = Rect(300, 150, 640, 400)

    /** A light card with a dark photo and lines of text on a dark 1280x720 frame. */
    private fun frame(): Mat {
        val frame = Mat(720, 1280, CvType.CV_8UC3, Scalar(40.0, 40.0, 40.0))
        Imgproc.rectangle(frame, card, Scalar(215.0, 215.0, 215.0), Imgproc.FILLED)
        Imgproc.rectangle(frame, Rect(340, 200, 180, 240), Scalar(60.0, 60.0, 60.0), Imgproc.FILLED)
        for (line in 0 until 6) {
            Imgproc.putText(frame, "784-1990-1234567", Point(560.0, 230.0 + 40 * line), Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, Scalar(20.0, 20.0, 20.0), 2)
        }
        return frame
    }

    @Test
    fun processCutsTheCardOutOfTheFrame() {
        // The segmentation mask (256x256 grey RGBA) of the card.
        val mask = Mat(256, 256, CvType.CV_8UC4, Scalar(0.0, 0.0, 0.0, 255.0))
        // Stretched to 1280x720, this is the card: x 60*5 = 300 with width 128*5 = 640, and y
        // 53*2.8125 ≈ 149 with height 142*2.8125 ≈ 399.
        Imgproc.rectangle(mask, Rect(60, 53, 128, 142), Scalar(255.0, 255.0, 255.0, 255.0), Imgproc.FILLED)
        val cut = Mat(ScanningProcessor.process(mask.nativeObj, frame().nativeObj))
        assertEquals(card.width.toDouble(), cut.width().toDouble(), 8.0)
        assertEquals(card.height.toDouble(), cut.height().toDouble(), 8.0)
        // This 35x35 patch at the cut's corner lies clear of the photo, which starts 40 pixels in,
        // so it reads card white, 215.
        assertEquals(215.0, Core.mean(cut.submat(5, 40, 5, 40)).`val`[0], 1.0)

        val empty = Mat(256, 256, CvType.CV_8UC4, Scalar(0.0, 0.0, 0.0, 255.0))
        // A mask with no card in it gives an empty Mat rather than a cut.
        assertTrue(Mat(ScanningProcessor.process(empty.nativeObj, frame().nativeObj)).empty())
    }

    @Test
    fun blurDetectionScoresSharpAboveBlurred() {
        val sharp = frame().submat(card)
        val blurred = Mat()
        Imgproc.GaussianBlur(sharp, blurred, Size(0.0, 0.0), 6.0)
        // Against DocumentType.dft (10 to 20): the sharp card passes every threshold, the blurred one none.
        assertTrue(ScanningProcessor.blurDetection(sharp.nativeObj) >= 20)
        assertTrue(ScanningProcessor.blurDetection(blurred.nativeObj) < 10)
    }

    @Test
    fun glareDetectionFindsAWhiteFrameOnly() {
        assertTrue(ScanningProcessor.glareDetection(Mat(720, 1280, CvType.CV_8UC3, Scalar(250.0, 250.0, 250.0)).nativeObj))
        assertFalse(ScanningProcessor.glareDetection(frame().nativeObj))
    }
}
