/*
 * Runs as a WorkManager task that constructs a ScannerModelLoader with the worker's context, then
 * reports success once that constructor returns.
 */
package io.talbevo.sdk.scanner.ml.download

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import io.talbevo.sdk.scanner.utils.ScannerModelLoader

class ScannerModelInitializeWorker(private val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        // The instance is not kept, so this task relies only on what the constructor itself does.
        ScannerModelLoader(context)
        return Result.success()
    }
}
