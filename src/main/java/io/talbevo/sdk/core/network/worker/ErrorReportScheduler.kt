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
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.ResultListener
import io.talbevo.sdk.core.domain.model.DeviceInfo
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ErrorReportScheduler @Inject constructor(private val context: Context): ResultListener {

    /**
     * Collects device details and queues one upload per reported error, to run once a network
     * connection is available.
     */
    override fun onResult(token: String, stackTrace: String, message: String) {
        val deviceInfo = DeviceInfo()
        // Only checks that the device has an NFC adapter, not whether NFC is switched on.
        val isNfcEnabled = NfcAdapter.getDefaultAdapter(context) != null

        with(deviceInfo) {
            this.deviceManufacturer = Build.MANUFACTURER
            this.deviceModel = Build.MODEL
            this.deviceVersion = Build.VERSION.RELEASE
            this.sdkVersion = "1.13.0"
            this.deviceNfcAvailable = isNfcEnabled.toString()
        }

        val preferencesStore = PreferencesStore(
            context.getSharedPreferences(
                "talbevo_preferences",
                Context.MODE_PRIVATE
            )
        )

        // Keys here must match the ones ErrorWorker reads; a mismatched key arrives as an empty
        // string, not as an error.
        val data = Data.Builder()
            .putString("key_device_manufacturer", deviceInfo.deviceManufacturer)
            .putString("key_device_model", deviceInfo.deviceModel)
            .putString("key_device_platform", deviceInfo.devicePlatform)
            .putString("key_device_version", deviceInfo.deviceVersion)
            .putString("key_sdk_version", deviceInfo.sdkVersion)
            .putString("key_session_id", preferencesStore.getString("key_session_id"))
            .putString("key_stacktrace", stackTrace)
            .putString("key_error_message", message)
            .putString("key_token", token)
            .build()

        val request = OneTimeWorkRequestBuilder<ErrorWorker>()
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(0, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
