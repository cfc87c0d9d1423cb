/*
 * Loads the OpenCV native library on construction and at once schedules background downloads of
 * three models, followed by one model-initialization worker. The three download requests are built
 * alike, differ only in their model identifier, and share a connected-network constraint and
 * linear retry. WorkManager runs them as one unique chain, and the initialization worker starts
 * only after all three downloads succeed.
 */
package io.talbevo.sdk.scanner

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.talbevo.sdk.scanner.ml.download.DownloadWorker
import io.talbevo.sdk.scanner.ml.download.ScannerModelInitializeWorker
import java.util.concurrent.TimeUnit

internal class ScannerInitializer(context: Context) {

    /**
     * System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, and then no
     * downloads are scheduled.
     */
    init {
        System.loadLibrary("opencv_java4")
        downloadModels(context)
    }

    private fun downloadModels(context: Context) {

        val dataCS = Data.Builder().putString(DownloadWorker.KEY_MODEL, "ID_CS_V2").build()
        val dataSC = Data.Builder().putString(DownloadWorker.KEY_MODEL, "ID_SC_V2").build()
        val dataQD = Data.Builder().putString(DownloadWorker.KEY_MODEL, "ID_QD_V3").build()
        val constraint: Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // The chain is enqueued as unique work with KEEP, so constructing this class again while
        // the chain is still pending or running adds nothing new.
        val requestCS = buildWorkRequest(dataCS, constraint)
        val requestSC = buildWorkRequest(dataSC, constraint)
        val requestQD = buildWorkRequest(dataQD, constraint)

        // Download all models as one unique chain, then initialize the scanner models
        WorkManager.getInstance(context)
            .beginUniqueWork(
                "ID_CS_V2",
                ExistingWorkPolicy.KEEP,
                listOf(requestCS, requestSC, requestQD)
            )
            .then(
                OneTimeWorkRequest.from(ScannerModelInitializeWorker::class.java)
            )
            .enqueue()
    }

    /**
     * LINEAR backoff with a 10000 ms base makes retry delays grow as 10 s, 20 s, 30 s and so on.
     */
    private fun buildWorkRequest(data: Data, constraint: Constraints): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
            .setConstraints(constraint)
            .setInitialDelay(0, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()
    }
}
