/*
 * Robolectric tests of downloading the scanner models and loading them. Each test starts the local
 * server and sets ScannerModelLoader's static state to LOADING. download() enqueues a
 * DownloadWorker for one model and polls its WorkInfo until the work finishes or is queued for a
 * retry. The tests then check the cached copy in cacheDir, whose name is the model name in lower
 * case, and its ".tmp" sibling.
 */
package io.talbevo.sdk.scanner

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import io.talbevo.sdk.TestHost
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.scanner.ml.download.DownloadWorker
import io.talbevo.sdk.scanner.utils.ScannerModelLoader
import io.talbevo.sdk.scanner.utils.ScannerModelLoader.LoadState
import io.talbevo.sdk.scanner.view.ErrorListener
import io.talbevo.stubs.server.ServerStandIn
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScannerModelsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn()

    @Before
    fun setUp() {
        TestHost.initWorkManager()
        // The state is static and survives between tests, so each test starts from LOADING; the
        // init test expects it to reach DONE.
        ScannerModelLoader.state = LoadState.LOADING
        server.start()
    }

    @After
    fun tearDown() {
        server.stop()
        // Drops the process-wide WorkManager instance so that the next test's initWorkManager does
        // not meet this one.
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs DownloadWorker for the model until it is done or waits for a retry. */
    private fun download(model: String): WorkInfo {
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setInputData(Data.Builder().putString(DownloadWorker.KEY_MODEL, model).build()).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        lateinit var info: WorkInfo
        TestHost.waitUntil {
            info = workManager.getWorkInfoById(request.id).get()
            // && binds tighter than ||: the wait ends when the work is finished, or after one run
            // attempt when it is back in ENQUEUED, meaning the worker asked for a retry and would
            // otherwise wait out its backoff.
            info.state.isFinished || info.runAttemptCount == 1 && info.state == WorkInfo.State.ENQUEUED
        }
        return info
    }

    /**
     * For example "ID_CS_V2" maps to cacheDir/id_cs_v2, and cached("ID_XX.tmp") to id_xx.tmp.
     */
    private fun cached(model: String) = File(context.cacheDir, model.lowercase())

    @Test
    fun initDownloadsTheModelsAndLoadsThem() {
        val traces = CopyOnWriteArrayList<Trace>()
        // Cleared so init runs its full start-up again even if an earlier test initialized the SDK
        // in this process.
        TalbevoSDK.isSDKInitialized = false
        TalbevoSDK.init(context, object : Tracer {
            override fun trace(trace: Trace) {
                traces.add(trace)
            }
        })
        // The INIT trace is awaited as the signal that start-up is complete; by then the loader
        // must be DONE.
        TestHost.waitUntil { traces.any { it.event == TraceEvent.INIT } }
        assertEquals(LoadState.DONE, ScannerModelLoader.state)
        for (model in listOf("ID_CS_V2", "ID_SC_V2", "ID_QD_V3")) {
            // Each cached model must equal, byte for byte, the test resource of the same name.
            assertArrayEquals(javaClass.getResourceAsStream("/models/$model")!!.readBytes(), cached(model).readBytes())
        }
        // The copy is current: If-Modified-Since gets a 204 and the file stays as it is.
        val written = cached("ID_CS_V2").lastModified()
        assertEquals(WorkInfo.State.SUCCEEDED, download("ID_CS_V2").state)
        assertEquals(written, cached("ID_CS_V2").lastModified())
    }

    @Test
    fun wrongDigestRetriesAndDeletesTheFiles() {
        server.addEndpoint("GET", "api/v1/ml/ID_XX", false) { exchange, _ ->
            exchange.responseHeaders.set("UQ-File-Digest", "00")
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.write(byteArrayOf(1, 2, 3, 4))
        }
        // A one-byte copy is cached beforehand; after the rejected download neither it nor the
        // temporary file may remain.
        cached("ID_XX").writeBytes(byteArrayOf(9))
        val info = download("ID_XX")
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertFalse(cached("ID_XX").exists() || cached("ID_XX.tmp").exists())
    }

    @Test
    fun serverErrorRetriesAndKeepsTheCachedModel() {
        // no endpoint serves ID_YY, so the server answers 404
        cached("ID_YY").writeBytes(byteArrayOf(9))
        assertEquals(WorkInfo.State.ENQUEUED, download("ID_YY").state)
        // Unlike a bad digest, a server error leaves the earlier copy untouched.
        assertArrayEquals(byteArrayOf(9), cached("ID_YY").readBytes())
        assertFalse(cached("ID_YY.tmp").exists())
    }

    @Test
    fun missingModelEndsInErrorAndDeletesTheCache() {
        cached("ID_CS_V2").writeBytes(javaClass.getResourceAsStream("/models/ID_CS_V2")!!.readBytes())
        val errors = CopyOnWriteArrayList<Throwable>()
        // The listener is static; it collects only ERROR notifications and is set to null again at
        // the end, so later tests do not add to this list.
        ScannerModelLoader.listener = object : ErrorListener {
            override fun onStatusChanged(state: LoadState, error: Throwable?) {
                if (state == LoadState.ERROR) errors.add(error)
            }
        }
        // Building the loader starts the load; the outcome reaches the test only through the
        // listener and the static state.
        ScannerModelLoader(context)
        // The loader deletes the cached files after it told the listener.
        TestHost.waitUntil { errors.isNotEmpty() && !cached("ID_CS_V2").exists() }
        ScannerModelLoader.listener = null
        assertEquals(LoadState.ERROR, ScannerModelLoader.state)
        assertTrue(errors[0] is IOException)
    }
}
