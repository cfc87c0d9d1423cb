/*
 * Runs as the WorkManager job enqueued by ErrorReportScheduler. doWork reads the device, session
 * and error fields back from inputData, builds an EventError body, and POSTs it with
 * NetworkClient, sending the stored token as the Authorization header. A normal return from the
 * request counts as success. Any exception is logged and ends the work as failed, so this request
 * is not attempted again. The input keys must stay in step with the scheduler's.
 */
package io.talbevo.sdk.core.network.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.talbevo.sdk.core.KEY_TOKEN
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.EventError
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_MANUFACTURER
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_MODEL
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_PLATFORM
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_VERSION
import io.talbevo.sdk.core.domain.model.KEY_ERROR_MESSAGE
import io.talbevo.sdk.core.domain.model.KEY_SDK_VERSION
import io.talbevo.sdk.core.domain.model.KEY_SESSION_ID
import io.talbevo.sdk.core.domain.model.KEY_STACKTRACE
import io.talbevo.sdk.core.network.NetworkClient
import io.talbevo.sdk.core.utils.Logger

/**
 * context is kept as a property because it is passed to NetworkClient; the preferences are opened
 * from applicationContext.
 */
class ErrorWorker(val context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        // Each missing key falls back to an empty string, so the body is always built even from
        // incomplete input.
        val sessionId = inputData.getString(KEY_SESSION_ID) ?: ""
        val deviceModel = inputData.getString(KEY_DEVICE_MODEL) ?: ""
        val devicePlatform = inputData.getString(KEY_DEVICE_PLATFORM) ?: ""
        val deviceVersion = inputData.getString(KEY_DEVICE_VERSION) ?: ""
        val deviceManufacturer = inputData.getString(KEY_DEVICE_MANUFACTURER) ?: ""
        val sdkVersion = inputData.getString(KEY_SDK_VERSION) ?: ""
        val errorMessage = inputData.getString(KEY_ERROR_MESSAGE) ?: ""
        val stacktrace = inputData.getString(KEY_STACKTRACE) ?: ""

        val body = EventError(
            sessionId = sessionId,
            deviceModel = deviceModel,
            devicePlatform = devicePlatform,
            deviceVersion = deviceVersion,
            deviceManufacturer = deviceManufacturer,
            sdkVersion = sdkVersion,
            errorMessage = errorMessage,
            stackTrace = stacktrace
        )

        return try {
            // The preferences are opened inside try, so an exception while opening them is also
            // caught and ends as failure.
            val preferencesStore = PreferencesStore(applicationContext.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE))
            // With Unit as responseType, the response body is not used; only whether request
            // throws decides the outcome. A missing token is sent as an empty Authorization value
            // rather than leaving out the header.
            NetworkClient(
                context = context,
                preferences = preferencesStore
            ).request(
                path = "api/v1/event/error",
                method = NetworkClient.HttpMethod.POST,
                headers = mapOf("Authorization" to inputData.getString(KEY_TOKEN).orEmpty()),
                body = body,
                responseType = Unit::class.java
            )
            Result.success()
        } catch (e: Exception) {
            // The worker's class name serves as the log tag.
            Logger.log(javaClass.name, e)
            Result.failure()
        }
    }
}
