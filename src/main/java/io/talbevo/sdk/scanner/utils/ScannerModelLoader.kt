/*
 * Loads five TensorFlow Lite models in the background each time the class is constructed, and
 * publishes them with a load state through shared companion fields. The constructor launches an IO
 * coroutine that builds each executor in a fixed order from a file in the app cache directory,
 * copying the face and glare model files from assets first. loadInterpreter reads a cached file,
 * passes its bytes through ScanningProcessor.decode and hands them to an Interpreter in a direct
 * buffer. On success the state becomes DONE before the listener and an INIT trace run on the main
 * thread. On any exception the state becomes ERROR, initError is stored, the listener is told and
 * all five cached files are deleted.
 */
package io.talbevo.sdk.scanner.utils

import android.content.Context
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.scanner.ml.CardSideClassifierModelExecutor
import io.talbevo.sdk.scanner.ml.FaceDetectionModelExecutor
import io.talbevo.sdk.scanner.ml.GlareDetectionModelExecutor
import io.talbevo.sdk.scanner.ml.ImageQualityModelExecutor
import io.talbevo.sdk.scanner.ml.ImageSegmentationModelExecutor
import io.talbevo.sdk.scanner.view.ErrorListener
import io.talbevo.sdk.scanning.n.ScanningProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class ScannerModelLoader (context: Context) {

    /**
     * LOADING is the starting value; each load moves it to exactly one of DONE or ERROR.
     */
    enum class LoadState {
        LOADING,
        DONE,
        ERROR
    }

    companion object {
        /**
         * Called on the main thread once per load; a listener set after loading ends gets no
         * callback and must read state and initError instead.
         */
        var listener: ErrorListener? = null
        var initError: Throwable? = null
        internal lateinit var segmentationModel: ImageSegmentationModelExecutor
        internal lateinit var cardSideModel: CardSideClassifierModelExecutor
        internal lateinit var qualityModel: ImageQualityModelExecutor
        internal lateinit var faceModel: FaceDetectionModelExecutor
        internal lateinit var glareModel: GlareDetectionModelExecutor

        /**
         * The lateinit models may be read only once state is DONE; reading them earlier throws
         * UninitializedPropertyAccessException. Volatile, so a thread that polls it sees DONE, and
         * the models set before it, once loading has finished.
         */
        @Volatile
        var state = LoadState.LOADING
    }

    private fun deleteCachedModel(context: Context, model: String) {
        // Locale.US keeps the name mapping independent of the device locale, so "ID_CS_V2" always
        // maps to "id_cs_v2"; under a Turkish locale, "I" would lowercase to a dotless i.
        val cacheFile = File(context.cacheDir.path + File.separator + model.lowercase(Locale.US))
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
    }

    @Throws(IOException::class)
    fun loadInterpreter(context: Context, model: String): Interpreter {
        val file = File(context.cacheDir.path + File.separator + model.lowercase(Locale.US))
        // A missing or zero-length file raises IOException, which the init block's catch turns
        // into the ERROR state.
        if (!file.exists() || file.length() == 0L) {
            throw IOException("Model $model not found or empty")
        }

        // The interpreter is built from the decoded bytes, not from the raw file contents.
        val modelBytes =  ScanningProcessor.decode(file.readBytes())

        // The Interpreter constructor needs a direct buffer in native byte order.
        val byteBuffer = ByteBuffer.allocateDirect(modelBytes.size)
        byteBuffer.order(ByteOrder.nativeOrder())
        byteBuffer.put(modelBytes)

        val options = Interpreter.Options().apply {
            setUseXNNPACK(true)
        }

        return Interpreter(byteBuffer, options)
    }

    init {
        // The coroutine's Job is not tied to any caller, so loading continues regardless of who
        // created this object.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            try {
                segmentationModel = ImageSegmentationModelExecutor(loadInterpreter(context, "ID_CS_V2"))
                Logger.log("ScannerExecutorHelper", "Loaded id card segmentation model")

                cardSideModel = CardSideClassifierModelExecutor(loadInterpreter(context, "ID_SC_V2"))
                Logger.log("ScannerExecutorHelper", "Loaded card side classifier model")

                qualityModel = ImageQualityModelExecutor(loadInterpreter(context, "ID_QD_V3"))
                Logger.log("ScannerExecutorHelper", "Loaded card quality classifier model")

                val faceCacheFile = File(context.cacheDir.path + File.separator + "ID_FD_V2".lowercase(Locale.US))
                // The asset is copied over any old cache copy before loading, so loadInterpreter
                // finds a fresh, non-empty file under the lowercased name.
                context.assets.open("uq_scan" + File.separator + "ID_FD_V2").use { inputStream ->
                    if (faceCacheFile.exists()) {
                        faceCacheFile.delete()
                    }
                    FileOutputStream(faceCacheFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                faceModel = FaceDetectionModelExecutor(loadInterpreter(context, "ID_FD_V2"))
                Logger.log("ScannerExecutorHelper", "Loaded face detection model")

                val glareCacheFile = File(context.cacheDir.path + File.separator + "ID_GD_V2".lowercase(Locale.US))
                context.assets.open("uq_scan" + File.separator + "ID_GD_V2").use { inputStream ->
                    if (glareCacheFile.exists()) {
                        glareCacheFile.delete()
                    }
                    FileOutputStream(glareCacheFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                glareModel = GlareDetectionModelExecutor(loadInterpreter(context, "ID_GD_V2"))
                Logger.log("ScannerExecutorHelper", "Loaded glare detection model")

                Logger.d(message = "scanner ml initialisation done with success")
                // State is set before switching to the main thread, so a poller that sees DONE
                // also sees all five models assigned.
                state = LoadState.DONE
                withContext(Dispatchers.Main) {
                    listener?.onStatusChanged(LoadState.DONE, null)
                    TraceDispatcher.sharedInstance.trace(
                        Trace("",
                            category = TraceCategory.SDK,
                            event = TraceEvent.INIT,
                            status = TraceStatus.SUCCESS)
                    )
                }
            } catch (e: Exception){
                Logger.d(message = "scanner ml initialisation done with error ${e.message}", throwable = e)
                state = LoadState.ERROR
                // Models assigned before the failing step stay set, while later ones remain
                // uninitialized; callers must therefore check for DONE rather than for individual
                // models.
                initError = e
                withContext(Dispatchers.Main){
                    listener?.onStatusChanged(LoadState.ERROR, e)
                }
                // Cached model files are only removed after a failed load
                deleteCachedModel(context, "ID_CS_V2")
                deleteCachedModel(context, "ID_QD_V3")
                deleteCachedModel(context, "ID_SC_V2")
                deleteCachedModel(context, "ID_FD_V2")
                deleteCachedModel(context, "ID_GD_V2")
            }
        }
    }
}
