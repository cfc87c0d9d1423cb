/*
 * Runs a CameraX analyzer that turns each camera frame into an OpenCV Mat, runs it through a chain
 * of on-device model checks and native OpenCV checks, and saves the document image once a frame
 * passes them all. Frames go from analyze to submitFrame, which hands at most one at a time to a
 * shared single-thread executor. On that executor, analyzeFrame segments the document and runs the
 * quality, face, glare and side checks in order. The flags captureDone and messageShowing, plus
 * the frame counters, are shared by that worker thread, the UI thread and a Timer thread, and
 * decide whether a frame is processed. After a save, a chain of delayed main-thread callbacks
 * shows animations, flips the fragment from the front side to the back side, and finally navigates
 * to the output screen.
 */
package io.talbevo.sdk.scanner.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.navigation.Navigation
import io.talbevo.sdk.R
import io.talbevo.sdk.core.SdkUtils
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.scanner.ml.CardSideClassifierModelExecutionResult
import io.talbevo.sdk.scanner.ml.CardSideClassifierModelExecutor
import io.talbevo.sdk.scanner.ml.FaceDetectionModelExecutionResult
import io.talbevo.sdk.scanner.ml.FaceDetectionModelExecutor
import io.talbevo.sdk.scanner.ml.GlareDetectionModelExecutionResult
import io.talbevo.sdk.scanner.ml.GlareDetectionModelExecutor
import io.talbevo.sdk.scanner.ml.ImageQualityModelExecutionResult
import io.talbevo.sdk.scanner.ml.ImageQualityModelExecutor
import io.talbevo.sdk.scanner.ml.ImageSegmentationModelExecutionResult
import io.talbevo.sdk.scanner.ml.ImageSegmentationModelExecutor
import io.talbevo.sdk.scanner.view.ActionCameraToOutput
import io.talbevo.sdk.scanner.view.CameraFragment
import io.talbevo.sdk.scanner.view.CameraFragmentArgs
import io.talbevo.sdk.scanning.n.ScanningProcessor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import pl.droidsonroids.gif.GifDrawable

/**
 * Holds the per-scan state for one CameraFragment. The fragment supplies the document settings,
 * the current side, the view binding, the cache directory and the scan object that receives the
 * image paths.
 */
internal class DocumentScanAnalyzer(
    private val args: CameraFragmentArgs,
    private var fragment: CameraFragment,
    private val imageSegmentationModelExecutor: ImageSegmentationModelExecutor,
    private val cardSideClassifierModelExecutor: CardSideClassifierModelExecutor,
    private val imageQualityModelExecutor: ImageQualityModelExecutor,
    private val faceDetectionModelExecutor: FaceDetectionModelExecutor,
    private val glareDetectionModelExecutor: GlareDetectionModelExecutor,
) : ImageAnalysis.Analyzer {

    /**
     * The one message dialog on screen. Each new message replaces it, and it is dismissed on save,
     * on navigation or by the timer.
     */
    private var dialog: Dialog? = null

    /**
     * Set once a side has been saved so that no further frames are processed. Only resetScanState
     * clears it, before the back side is scanned.
     */
    private var captureDone = false
    /**
     * True from the moment a message is requested until its timer fires, so frames are skipped
     * while the user reads the message.
     */
    private var messageShowing = false
    /**
     * Counts frames that failed the quality check, and every tenth failure shows a hint. It is
     * reset after each save and on the side switch.
     */
    private var qualityFrameCount = 0
    /**
     * Counts segmented frames skipped during warm-up. Once it reaches warmupFrameCount, frames go
     * through the checks.
     */
    private var frameCounter = 0
    /**
     * One stream is enough because only the short capture beep is played.
     */
    val soundPool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()
    /**
     * Runs the delayed dismissal of message dialogs on its own background thread.
     */
    val timer = Timer()
    /**
     * Loaded at construction, so the fragment must already be attached; requireContext throws
     * otherwise.
     */
    private var beepSoundId = soundPool.load(fragment.requireContext(), R.raw.beep, 1)
    /**
     * With 2, the first two frames that segment after each reset are discarded. For example,
     * frames one and two move frameCounter to 1 and 2, and only the third frame is checked.
     */
    private val warmupFrameCount = 2

    /**
     * Decodes the frame through JPEG bytes into an OpenCV Mat and rotates it upright before
     * handing it off. The ImageProxy is closed in every case so that CameraX can deliver the next
     * frame.
     */
    override fun analyze(image: ImageProxy) {
        try {
            val mob = MatOfByte()
            val frame = try {
                // A null result from the conversion ends this frame without analysis; the finally
                // blocks still release the buffer and close the image.
                val bytes = SdkUtils.toJpegBytes(image) ?: return
                mob.alloc(bytes.size)
                mob.put(0, 0, bytes)
                // The byte wrapper is released right after decoding, because the decoded Mat holds
                // its own pixel data.
                Imgcodecs.imdecode(mob, Imgcodecs.IMREAD_UNCHANGED)
            } finally {
                mob.release()
            } ?: return

            // rotationDegrees is the clockwise turn needed to show the frame upright. For example,
            // 90 rotates the sensor image 90 degrees clockwise and swaps its width and height.
            val rotationDeg = image.imageInfo.rotationDegrees
            if (rotationDeg != 0) {
                val code = when (rotationDeg) {
                    90 -> Core.ROTATE_90_CLOCKWISE
                    180 -> Core.ROTATE_180
                    270 -> Core.ROTATE_90_COUNTERCLOCKWISE
                    else -> 0
                }
                // Rotating in place replaces the frame's data, so every later step sees the
                // upright image.
                Core.rotate(frame, frame, code)
            }

            // From here the Mat belongs to submitFrame, which either releases it or passes it to
            // the worker.
            submitFrame(frame)
        } finally {
            image.close()
        }
    }

    /**
     * Runs on the analysis worker thread and applies the checks in a fixed order, stopping at the
     * first failure: segmentation, warm-up, quality, the optional face check, glare, then the side
     * match. A failing check may show a message, which sets messageShowing and pauses later
     * frames. The input frame and the segmented crop are both released in finally, so the caller
     * must not use the frame afterwards.
     */
    private fun analyzeFrame(analyzer: DocumentScanAnalyzer, frame: Mat) {
        var segmented: Mat? = null
        try {
            // Skips frames while a capture is being handled or a message is on screen.
            if (analyzer.captureDone || analyzer.messageShowing) return
            segmented = analyzer.segmentFrame(frame)
            // A null or empty crop means no document was found, or the model or the native cut-out
            // failed.
            if (segmented == null || segmented.empty()) return
            // Warm-up counts only frames that reach this point, so frames without a document do
            // not advance it.
            if (analyzer.frameCounter < analyzer.warmupFrameCount) {
                analyzer.frameCounter++
                return
            }
            if (!analyzer.checkImageQuality(segmented)) return
            if (analyzer.args.document.isQualityPhotoDetectionEnabled) {
                // The face check runs only on the side whose name matches the document type's
                // photo side, for example a photo side of FRONT while scanning FRONT. A null
                // document type leaves this false and skips the check.
                val shouldCheckPhoto = analyzer.args.document.documentType?.photoSide?.name == analyzer.fragment.documentFacing.name
                if (shouldCheckPhoto && !analyzer.detectFace(segmented)) return
            }
            // detectGlare returns true when glare is found, so any glare drops the frame.
            if (analyzer.detectGlare(segmented)) return
            val docType = analyzer.args.document.documentType
            // Single-sided documents are saved without the side classifier, since there is no
            // other side to tell apart.
            if (docType != null && docType.singleSideDocument) {
                analyzer.captureDone = true
                analyzer.saveCapturedImage(segmented)
                return
            }
            // A score of -1 means the classifier failed or chose its third class; such frames are
            // dropped without a message.
            val sideScore = analyzer.classifyCardSide(segmented)
            if (sideScore != -1f) {
                val isFront = analyzer.fragment.documentFacing == CameraFragment.DocumentFacing.FRONT
                val scannedFront = sideScore == 1f
                val isBack = analyzer.fragment.documentFacing == CameraFragment.DocumentFacing.BACK
                val scannedBack = sideScore == 0f
                // Saves only when the classified side matches the side the user is asked for. For
                // example, a score of 0 while facing FRONT is discarded and the next frame is
                // tried.
                if (isFront && scannedFront || isBack && scannedBack) {
                    analyzer.captureDone = true
                    analyzer.saveCapturedImage(segmented)
                }
            }
        } finally {

            // The crop can be released even after a save, because saveCapturedImage writes the
            // file before it returns.
            segmented?.release()
            frame.release()
        }
    }

    /**
     * Produces a document crop. It runs the segmentation model on a 256x256 copy of the frame,
     * then lets the native processor use the resulting mask to cut the document out of the
     * full-size frame. Returns null when the model fails or no mask is produced.
     */
    private fun segmentFrame(mat: Mat): Mat? {
        val resized = Mat()
        val rgb = Mat()
        val input = Mat()
        val floatBuffer = try {
            Imgproc.resize(mat, resized, Size(256.0, 256.0))
            // The model input is 256x256 pixels with three channels scaled to 0..1, which is
            // 196608 floats in BGR order, unlike the RGB order used by the side, quality and glare
            // models.
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGRA2BGR)
            rgb.convertTo(input, CvType.CV_32F)
            val total = (input.total() * input.channels()).toInt()
            val floats = FloatArray(total)
            input.get(0, 0, floats)
            val scaled = FloatArray(total) { i -> floats[i] / 255f }
            FloatBuffer.wrap(scaled)
        } finally {
            resized.release()
            rgb.release()
            input.release()
        }
        val result = try {
            // executionTime first holds the start time and is overwritten by the elapsed
            // milliseconds after the run.
            imageSegmentationModelExecutor.executionTime = SystemClock.uptimeMillis()
            // Holds one 4-byte float per pixel of the 256x256 mask, 262144 bytes, in native byte
            // order so that the interpreter can write it directly.
            val output = ByteBuffer.allocateDirect(1 * 256 * 256 * 4)
            output.order(ByteOrder.nativeOrder())
            imageSegmentationModelExecutor.interpreter.run(floatBuffer, output)
            imageSegmentationModelExecutor.executionTime = SystemClock.uptimeMillis() - imageSegmentationModelExecutor.executionTime
            val outputMask = imageSegmentationModelExecutor.bufferToMat(output)
            val log = imageSegmentationModelExecutor.describe()
            ImageSegmentationModelExecutionResult(outputMask, log)
        } catch (e: Exception) {
            Logger.e("ImageSegmentationModelExecutor", e)
            val log = imageSegmentationModelExecutor.describe()
            ImageSegmentationModelExecutionResult(null, log)
        }
        Logger.d("ScannerAnalyzer", result.executionLog)
        // The mask is only needed to cut the document out, so it is released once that is done.
        return result.outputMask?.let { mask ->
            try {
                // The native code works on raw Mat addresses and returns the address of a new Mat,
                // which is wrapped here and owned by the caller.
                val processed = ScanningProcessor.process(mask.nativeObj, mat.nativeObj)
                Mat(processed)
            } finally {
                mask.release()
            }
        }
    }

    /**
     * Classifies which side of the card is shown. Returns 1 for class index 1, 0 for index 0, and
     * -1 for index 2 or on failure. The input is 128x128 RGB scaled to 0..1, which is 49152
     * floats.
     */
    private fun classifyCardSide(mat: Mat): Float {
        val resized = Mat()
        val rgb = Mat()
        val input = Mat()
        val floatBuffer = try {
            Imgproc.resize(mat, resized, Size(128.0, 128.0))
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGRA2RGB)
            rgb.convertTo(input, CvType.CV_32F)
            val total = (input.total() * input.channels()).toInt()
            val floats = FloatArray(total)
            input.get(0, 0, floats)
            val scaled = FloatArray(total) { i -> floats[i] / 255f }
            FloatBuffer.wrap(scaled)
        } finally {
            resized.release()
            rgb.release()
            input.release()
        }
        val result = try {
            cardSideClassifierModelExecutor.executionTime = SystemClock.uptimeMillis()
            val output = Array(1) { FloatArray(3) }
            cardSideClassifierModelExecutor.interpreter.run(floatBuffer, output)
            // Takes the index of the highest of the three outputs. For example, [0.1, 0.7, 0.2]
            // gives index 1 and a score of 1f, while [0.2, 0.3, 0.5] gives index 2 and -1f.
            val score = when (output[0].indices.maxByOrNull { output[0][it] } ?: -1) {
                0 -> 0f
                1 -> 1f
                else -> -1f
            }
            cardSideClassifierModelExecutor.executionTime = SystemClock.uptimeMillis() - cardSideClassifierModelExecutor.executionTime
            CardSideClassifierModelExecutionResult(score, cardSideClassifierModelExecutor.describe())
        } catch (e: Exception) {
            Logger.e("CardSideClassifierModelExecutor", e)
            CardSideClassifierModelExecutionResult(-1f, cardSideClassifierModelExecutor.describe())
        }
        Logger.d("ScannerAnalyzer", result.executionLog)
        return result.score
    }

    /**
     * Decides whether the crop is sharp enough by combining two model scores with the native
     * blurDetection score; all three must pass.
     */
    private fun checkImageQuality(mat: Mat): Boolean {
        val resized = Mat()
        val rgb = Mat()
        val input = Mat()
        val floatBuffer = try {
            // INTER_AREA averages pixels when shrinking, which keeps more detail in the downscaled
            // model input.
            Imgproc.resize(mat, resized, Size(256.0, 256.0), 0.0, 0.0, Imgproc.INTER_AREA)
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGRA2RGB)
            rgb.convertTo(input, CvType.CV_32F)
            val total = (input.total() * input.channels()).toInt()
            val floats = FloatArray(total)
            input.get(0, 0, floats)
            val scaled = FloatArray(total) { i -> floats[i] / 255f }
            FloatBuffer.wrap(scaled)
        } finally {
            resized.release()
            rgb.release()
            input.release()
        }
        val result = try {
            imageQualityModelExecutor.executionTime = SystemClock.uptimeMillis()
            val output = Array(1) { FloatArray(2) }
            imageQualityModelExecutor.interpreter.run(floatBuffer, output)
            imageQualityModelExecutor.executionTime = SystemClock.uptimeMillis() - imageQualityModelExecutor.executionTime
            // Output index 0 is read as the clear score and index 1 as the blur score.
            ImageQualityModelExecutionResult(output[0][0], output[0][1], imageQualityModelExecutor.describe())
        } catch (e: Exception) {
            Logger.e("ImageQualityModelExecutor", e)
            // On failure both scores are -1, which fails the clear threshold, so the frame is
            // treated as poor quality.
            ImageQualityModelExecutionResult(-1f, -1f, imageQualityModelExecutor.describe())
        }
        Logger.d("ScannerAnalyzer", result.executionLog)
        Logger.d("ScannerAnalyzer", "quality detection: clear score ${String.format("%.7f", result.clearScore)}")
        Logger.d("ScannerAnalyzer", "quality detection: blur score ${String.format("%.7f", result.blurScore)}")
        // The native score is computed on the full-size crop, not on the 256x256 model input.
        val dft = ScanningProcessor.blurDetection(mat.nativeObj)
        Logger.d("ScannerAnalyzer", "quality detection: dft score ${String.format("%.7f", dft)}")
        // All three conditions must hold. For example, clear 0.95, blur 0.3 and a dft at or above
        // the document type's dft threshold passes, while clear 0.95 with blur 0.85 fails. The
        // threshold needs a non-null document type; the !! throws otherwise.
        val isGoodQuality =
            result.clearScore >= 0.9f
                    && dft >= args.document.documentType?.dft!!
                    && result.blurScore < 0.8f
        if (!isGoodQuality) {
            // Only failures are counted, so the hint shows on the 10th, 20th and each later tenth
            // poor frame.
            qualityFrameCount++
            if (qualityFrameCount % 10 == 0) {
                val msg = fragment.getString(R.string.uq_scan_image_quality_detected)
                showMessage(msg, 5000)
            }
        }
        return isGoodQuality
    }

    /**
     * Looks for a face on the photo side and returns true only for a confident detection. The
     * model output is an 8x8 grid with six values per cell. Cells whose first value exceeds 0.5
     * are candidates, and the highest sixth value among them becomes the score, or -1 when no cell
     * qualifies.
     */
    private fun detectFace(mat: Mat): Boolean {
        val resized = Mat()
        val rgb = Mat()
        val input = Mat()
        val floatBuffer = try {
            Imgproc.resize(mat, resized, Size(256.0, 256.0), 0.0, 0.0, Imgproc.INTER_AREA)
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGRA2BGR)
            rgb.convertTo(input, CvType.CV_32F)
            val total = (input.total() * input.channels()).toInt()
            val floats = FloatArray(total)
            input.get(0, 0, floats)
            val scaled = FloatArray(total) { i -> floats[i] / 255f }
            FloatBuffer.wrap(scaled)
        } finally {
            resized.release()
            rgb.release()
            input.release()
        }
        val result = try {
            faceDetectionModelExecutor.executionTime = SystemClock.uptimeMillis()
            val output = Array(1) { Array(8) { Array(8) { FloatArray(6) } } }
            faceDetectionModelExecutor.interpreter.run(floatBuffer, output)
            faceDetectionModelExecutor.executionTime = SystemClock.uptimeMillis() - faceDetectionModelExecutor.executionTime
            var maxOutput = -1f
            for (x in 0 until 8) {
                for (y in 0 until 8) {
                    val probability = output[0][x][y][0]
                    val face = output[0][x][y][5]
                    if (probability > 0.5) {
                        if (face > maxOutput) {
                            maxOutput = face
                        }
                    }
                }
            }
            FaceDetectionModelExecutionResult(maxOutput, faceDetectionModelExecutor.describe())
        } catch (e: Exception) {
            Logger.e("FaceDetectionModelExecutor", e)
            FaceDetectionModelExecutionResult(-1f, faceDetectionModelExecutor.describe())
        }
        Logger.d("ScannerAnalyzer", result.executionLog)
        Logger.d("ScannerAnalyzer", "face detection: score ${String.format("%.7f", result.score)}")
        // There are three bands. A score of 0.7 or more passes. A score below 0.5, including -1
        // for no candidate or a failure, shows a hint. A score in between, such as 0.6, fails
        // silently, so the next frame is tried without pausing.
        return when {
            result.score >= 0.7f -> true
            result.score < 0.5f -> {
                val msg = fragment.getString(R.string.uq_scan_face_detection_issue)
                showMessage(msg, 3500)
                false
            }
            else -> false
        }
    }

    /**
     * Returns true when glare is present. It checks the native detector first and runs the 224x224
     * RGB model only when the native check finds nothing.
     */
    private fun detectGlare(mat: Mat): Boolean {
        // A native hit shows the glare hint and skips the model entirely.
        if (ScanningProcessor.glareDetection(mat.nativeObj)) {
            val msg = fragment.getString(R.string.uq_scan_glare_detected)
            showMessage(msg, 3500)
            return true
        }
        val resized = Mat()
        val rgb = Mat()
        val input = Mat()
        val floatBuffer = try {
            Imgproc.resize(mat, resized, Size(224.0, 224.0))
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGRA2RGB)
            rgb.convertTo(input, CvType.CV_32F)
            val total = (input.total() * input.channels()).toInt()
            val floats = FloatArray(total)
            input.get(0, 0, floats)
            val scaled = FloatArray(total) { i -> floats[i] / 255f }
            FloatBuffer.wrap(scaled)
        } finally {
            resized.release()
            rgb.release()
            input.release()
        }
        val result = try {
            glareDetectionModelExecutor.executionTime = SystemClock.uptimeMillis()
            val output = Array(1) { FloatArray(2) }
            glareDetectionModelExecutor.interpreter.run(floatBuffer, output)
            glareDetectionModelExecutor.executionTime = SystemClock.uptimeMillis() - glareDetectionModelExecutor.executionTime
            // Output index 0 is read as the clear score and index 1 as the glare score.
            GlareDetectionModelExecutionResult(output[0][0], output[0][1], glareDetectionModelExecutor.describe())
        } catch (e: Exception) {
            Logger.e("GlareDetectionModelExecutor", e)
            // On failure the glare score is -1, which is below the threshold, so a failed model
            // does not block the frame.
            GlareDetectionModelExecutionResult(-1f, -1f, glareDetectionModelExecutor.describe())
        }
        Logger.d("ScannerAnalyzer", result.executionLog)
        Logger.d("ScannerAnalyzer", "glare detection: clear score ${String.format("%.7f", result.clearScore)}")
        Logger.d("ScannerAnalyzer", "glare detection: glare score ${String.format("%.7f", result.glareScore)}")
        // Only a glare score above 0.9 counts. For example, 0.91 rejects the frame and 0.9 lets it
        // through.
        val isGlare = result.glareScore > 0.9f
        if (isGlare) {
            val msg = fragment.getString(R.string.uq_scan_glare_detected)
            showMessage(msg, 3500)
        }
        return isGlare
    }

    /**
     * Writes the crop as a full-quality JPEG with a random UUID name in the fragment's cache
     * directory and stores the path on the scan for the current side. It then either shows the
     * captured image for review or moves on automatically.
     */
    private fun saveCapturedImage(mat: Mat) {
        val parameters = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100)
        try {
            val path = StringBuilder()
                .append(fragment.cacheDir.absolutePath)
                .append(File.separator)
                .append(UUID.randomUUID())
                .append(".jpg")
                .toString()
            // The front and back branches differ only in which scan field gets the path and which
            // callbacks follow. A facing that is neither writes nothing, though the finally block
            // still runs.
            if (CameraFragment.DocumentFacing.FRONT == fragment.documentFacing) {
                fragment.scan.frontImage = path
                Imgcodecs.imwrite(path, mat, parameters)
                // Any hint dialog left from earlier front-side frames is closed before the review
                // or the done animation.
                dialog?.dismiss()
                if (fragment.scan.document.isFrontSideReviewEnabled) {
                    fragment.activity?.runOnUiThread { showFrontReview(this) }
                } else {
                    onFrontSideSaved()
                }
            } else if (CameraFragment.DocumentFacing.BACK == fragment.documentFacing) {
                Imgcodecs.imwrite(path, mat, parameters)
                fragment.scan.backImage = path
                if (fragment.scan.document.isBackSideReviewEnabled) {
                    fragment.activity?.runOnUiThread { showBackReview(this) }
                } else {
                    onBackSideSaved()
                }
            }
        } finally {
            // Runs even if writing fails. Both counters are reset for the next side, and frames
            // queued before the capture are discarded so they are not analyzed against the new
            // state.
            beepAndVibrate()
            this.qualityFrameCount = 0
            this.frameCounter = 0
            parameters.release()
            analysisExecutor.queue.clear()
        }
    }

    /**
     * Shows the done animation. After 2 seconds it either opens the result screen for a
     * single-sided document or starts the flip to the back side.
     */
    fun onFrontSideSaved() {
        fragment.activity?.runOnUiThread { showFrontDone(this) }
        val docType = args.document.documentType
        if (docType != null && docType.singleSideDocument) {
            Handler(Looper.getMainLooper()).postDelayed({ openResultScreen(this) }, 2000)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({ scheduleSideFlip(this) }, 2000)
        }
    }

    /**
     * Does nothing once the fragment's camera executor has terminated. Otherwise it plays the flip
     * animation and switches to the back side 2.5 seconds later.
     */
    private fun scheduleSideFlip(analyzer: DocumentScanAnalyzer) {
        if (analyzer.fragment.cameraExecutor.isTerminated) return
        analyzer.fragment.activity?.runOnUiThread { showFlipAnimation(analyzer) }
        Handler(Looper.getMainLooper()).postDelayed({ switchToBackSide(analyzer) }, 2500)
    }

    /**
     * Shows the done animation, then navigates to the result after 2 seconds unless the camera
     * executor has terminated by then.
     */
    fun onBackSideSaved() {
        fragment.activity?.runOnUiThread { showBackDone(this) }
        Handler(Looper.getMainLooper()).postDelayed({ openResultIfActive(this) }, 2000)
    }

    /**
     * Runs on the main thread from a delayed Handler post, so it can touch the views in
     * resetScanState. The facing is changed before the scan message is refreshed, so the message
     * reflects the back side.
     */
    private fun switchToBackSide(analyzer: DocumentScanAnalyzer) {
        if (analyzer.fragment.cameraExecutor.isTerminated) return
        resetScanState()
        analyzer.fragment.documentFacing = CameraFragment.DocumentFacing.BACK
        analyzer.fragment.activity?.runOnUiThread { onSideSwitchReady(analyzer) }
    }

    /**
     * Restores the camera overlay hidden by the flip animation and clears captureDone and both
     * counters, which lets analyzeFrame accept frames again. It touches views, so it must run on
     * the main thread, and it needs a live binding; the !! throws otherwise.
     */
    fun resetScanState() {
        val binding = fragment.binding!!
        binding.cameraUiBinding.rectangleLayout.visibility = View.VISIBLE
        binding.cameraUiBinding.loaderGif.visibility = View.GONE
        binding.cameraUiBinding.footerLayout.visibility = View.GONE
        binding.backgroundImage.visibility = View.GONE
        captureDone = false
        qualityFrameCount = 0
        frameCounter = 0
    }

    private fun onSideSwitchReady(analyzer: DocumentScanAnalyzer) {
        analyzer.fragment.updateScanMessage()
    }

    private fun showFrontDone(analyzer: DocumentScanAnalyzer) {
        analyzer.fragment.showDoneAnimation()
    }

    private fun showBackDone(analyzer: DocumentScanAnalyzer) {
        analyzer.fragment.showDoneAnimation()
    }

    /**
     * Plays the beep, then vibrates for 200 ms. VibrationEffect exists only from API 26, so older
     * devices use the plain duration call.
     */
    private fun beepAndVibrate() {
        soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f)
        val vibrator = fragment.requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(200)
        }
    }

    /**
     * Hides the scanning frame and shows the footer and the background with the card-flip GIF. The
     * cast needs the view to have decoded the resource as a GifDrawable.
     */
    private fun showFlipAnimation(analyzer: DocumentScanAnalyzer) {
        val binding = analyzer.fragment.binding!!
        binding.cameraUiBinding.rectangleLayout.visibility = View.GONE
        binding.cameraUiBinding.loaderGif.visibility = View.GONE
        binding.cameraUiBinding.footerLayout.visibility = View.VISIBLE
        binding.backgroundImage.visibility = View.VISIBLE
        binding.cameraUiBinding.animationGif.setImageResource(R.raw.uq_core_animation_id_flip)
        val drawable = binding.cameraUiBinding.animationGif.drawable
        (drawable as GifDrawable).start()
    }

    private fun showBackReview(analyzer: DocumentScanAnalyzer) {
        analyzer.fragment.showCapturedImage()
    }

    private fun showFrontReview(analyzer: DocumentScanAnalyzer) {
        analyzer.fragment.showCapturedImage()
    }

    private fun openResultScreen(analyzer: DocumentScanAnalyzer) {
        analyzer.navigateToResult()
    }

    private fun openResultIfActive(analyzer: DocumentScanAnalyzer) {
        // Skips navigation if the camera screen's executor terminated during the 2-second delay.
        if (analyzer.fragment.cameraExecutor.isTerminated) return
        analyzer.navigateToResult()
    }

    /**
     * Closes any dialog, then navigates with the scan object through the activity's container
     * NavController. A detached fragment leaves the navigation undone.
     */
    private fun navigateToResult() {
        dialog?.dismiss()
        if (fragment.activity == null) return
        val navController = Navigation.findNavController(fragment.requireActivity(), R.id.container)
        val toOutput = ActionCameraToOutput(fragment.scan)
        navController.navigate(toOutput)
    }

    /**
     * Sets messageShowing right away on the calling worker thread, so the next frame is skipped
     * even before the dialog is on screen.
     */
    private fun showMessage(message: String, duration: Long) {
        this.messageShowing = true
        fragment.activity?.runOnUiThread {
            showDialog(this, message, duration)
        }
    }

    /**
     * Runs on the UI thread. It replaces any open dialog with a non-cancelable one, then schedules
     * the dismissal and the clearing of messageShowing after duration milliseconds: 3500 for glare
     * and face hints, 5000 for quality hints.
     */
    private fun showDialog(analyzer: DocumentScanAnalyzer, message: String, duration: Long) {
        analyzer.dialog?.dismiss()
        analyzer.dialog = AlertDialog.Builder(analyzer.fragment.context)
            .setMessage(message)
            .setCancelable(false)
            .show()
        analyzer.timer.schedule(
            object : TimerTask() {
                override fun run() {
                    analyzer.dialog?.dismiss()
                    analyzer.messageShowing = false
                }
            },
            duration
        )
    }

    /**
     * Held in the companion object, so all analyzer instances share the same worker and queue.
     */
    companion object {
        // Single worker; queued frames are taken newest first.
        private val analysisExecutor: ThreadPoolExecutor =
            ThreadPoolExecutor(
                1,
                1,
                0,
                TimeUnit.MILLISECONDS,
                object : LinkedBlockingDeque<Runnable>() {
                    override fun contains(element: Runnable?): Boolean = super.contains(element)
                    // ThreadPoolExecutor queues tasks through offer, so putting each new task at
                    // the head makes the worker take the newest frame next.
                    override fun offer(element: Runnable?): Boolean = offerFirst(element)
                    override fun remove(element: Runnable?): Boolean = super.remove(element)
                }
            )
    }

    /**
     * Drops the frame when the worker is busy instead of queueing it, so analysis works on recent
     * frames rather than falling behind the camera.
     */
    private fun submitFrame(mat: Mat) {
        if (analysisExecutor.activeCount > 0) {
            mat.release()
        } else {
            analysisExecutor.submit {
                analyzeFrame(this, mat)
            }
        }
    }
}
