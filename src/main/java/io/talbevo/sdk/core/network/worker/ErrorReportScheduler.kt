/*
 * Turns an error result into a deferred upload. onResult gathers device details from Build, reads
 * the stored session id from the shared preferences file, and packs them with the token, stack
 * trace and message into WorkManager input Data. It then enqueues a one-shot ErrorWorker request
 * that waits for a connected network, so the report can be sent later even if the device is
 * offline now. The Data keys written here must match the ones ErrorWorker reads back.
 */
package io.talbevo.sdk.core.network.worker

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import io.talbevo.sdk.core.KEY_TOKEN
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.ResultListener
import io.talbevo.sdk.core.domain.model.DeviceInfo
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_MANUFACTURER
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_MODEL
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_PLATFORM
import io.talbevo.sdk.core.domain.model.KEY_DEVICE_VERSION
import io.talbevo.sdk.core.domain.model.KEY_ERROR_MESSAGE
import io.talbevo.sdk.core.domain.model.KEY_SDK_VERSION
import io.talbevo.sdk.core.domain.model.KEY_SESSION_ID
import io.talbevo.sdk.core.domain.model.KEY_STACKTRACE
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The injected Context is used for the NFC lookup, for opening preferences and for getting the
 * WorkManager instance.
 */
class ErrorReportScheduler @Inject constructor(private val context: Context): ResultListener {

    override fun onResult(token: String, stackTrace: String, message: String) {
        val deviceInfo = DeviceInfo()
        // getDefaultAdapter returns null when the device has no NFC hardware, so a non-null
        // adapter marks NFC as present.
        val isNfcAvailable = NfcAdapter.getDefaultAdapter(context) != null

        with(deviceInfo) {
            this.deviceManufacturer = Build.MANUFACTURER
            this.deviceModel = Build.MODEL
            this.deviceVersion = Build.VERSION.RELEASE
            // The SDK version is a fixed literal.
            this.sdkVersion = "1.13.0"
            this.deviceNfcAvailable = isNfcAvailable.toString()
        }

        // Opens the same preferences file name that ErrorWorker opens for its NetworkClient.
        val preferencesStore = PreferencesStore(
            context.getSharedPreferences(
                "talbevo_preferences",
                Context.MODE_PRIVATE
            )
        )

        // Values that are null here reach the worker as missing and become empty strings there.
        // Data.build throws IllegalStateException if the serialized payload exceeds WorkManager's
        // 10240-byte limit, and a long stack trace counts toward that limit.
        val data = Data.Builder()
            .putString(KEY_DEVICE_MANUFACTURER, deviceInfo.deviceManufacturer)
            .putString(KEY_DEVICE_MODEL, deviceInfo.deviceModel)
            .putString(KEY_DEVICE_PLATFORM, deviceInfo.devicePlatform)
            .putString(KEY_DEVICE_VERSION, deviceInfo.deviceVersion)
            .putString(KEY_SDK_VERSION, deviceInfo.sdkVersion)
            .putString(KEY_SESSION_ID, preferencesStore.getString(KEY_SESSION_ID))
            .putString(KEY_STACKTRACE, stackTrace)
            .putString(KEY_ERROR_MESSAGE, message)
            .putString(KEY_TOKEN, token)
            .build()

        // Linear backoff takes effect only when a worker asks for a retry; with LINEAR, attempt n
        // waits about n × 10 s.
        val request = OneTimeWorkRequestBuilder<ErrorWorker>()
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(0, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()
        // Nothing is returned to the caller, and each call enqueues a separate request, so
        // repeated errors produce repeated uploads.
        WorkManager.getInstance(context).enqueue(request)
    }
}
