package io.talbevo.sdk.scanner.ml.download

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.util.Base64

import androidx.work.Worker
import androidx.work.WorkerParameters

import io.talbevo.sdk.core.SdkUtils
import io.talbevo.sdk.core.domain.model.DeviceInfo
import io.talbevo.sdk.core.utils.CheckSumUtil
import io.talbevo.sdk.core.utils.JsonMapper
import io.talbevo.sdk.core.utils.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Downloads one ML model file into the cache directory and keeps it only when its checksum matches
 * the server digest; a mismatch deletes both files, any other failure the partly written ones, and
 * each asks WorkManager to retry.
 */
class DownloadWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    /**
     * The file name is the lowercased model key, so keys differing only in case share one cached
     * file.
     */
    private val modelFilePath =
        context.cacheDir.path + File.separator + (inputData.getString(KEY_MODEL)
            ?: "").lowercase(Locale.US)

    private val targetFile = File(modelFilePath)
    /**
     * Downloads land in a sibling temp file, so the target file is replaced only after the digest
     * check.
     */
    private val tempFile = File("$modelFilePath.tmp")

    // Base URL
    private val apiBaseUrl = SdkUtils.getBaseUrl(context)

    // HttpUrlConnection for file download
    private var connection: HttpURLConnection? = null

    @Throws(IOException::class)
    fun writeResponseBodyToDisk(input: InputStream) {
        // Both streams are closed by use even when copyTo throws, so the caller can delete the
        // temp file afterwards.
        input.use { inputStream ->
            if (tempFile.exists()) {
                tempFile.delete()
            }

            FileOutputStream(tempFile).use { outputStream ->
                val totalBytesCopied = inputStream.copyTo(outputStream)
                Logger.d(this.javaClass.name, "total bytes copied $totalBytesCopied")

                outputStream.flush()
            }
        }
    }

    override fun doWork(): Result {
        // Check last file modified time
        var fileModifiedDate = ""
        if (targetFile.exists()) {
            try {
                val GMT = "GMT"
                // Builds the HTTP date format, for example "Tue, 05 Mar 2024 14:30:00 GMT", fixed
                // to US locale and GMT as the header requires.
                val sdf = SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss '$GMT'",
                    Locale.US
                )
                sdf.timeZone = TimeZone.getTimeZone(GMT)
                fileModifiedDate = sdf.format(Date(targetFile.lastModified()))
            } catch (ex: Exception) {
                Logger.e(DownloadWorker::class.java.name, ex.message, ex)
            }
        }

        var checksum = ""
        // Set once the cached target file is deleted for the copy, so only a failure after that
        // removes it.
        var targetReplaced = false

        try {

            connection =
                URL(apiBaseUrl + "api/v1/ml/" + inputData.getString(KEY_MODEL)).openConnection() as HttpURLConnection
            connection?.connectTimeout = 10000
            connection?.readTimeout = 10000

            connection?.let { httpURLConnection ->
                Logger.d(
                    httpURLConnection.javaClass.name,
                    "If-Modified-Since $fileModifiedDate"
                )

                // Without a cached file the header is omitted and the server sends the full model.
                if (fileModifiedDate.isNotBlank())
                    httpURLConnection.setRequestProperty("If-Modified-Since", fileModifiedDate)

                val isNfcPresent = NfcAdapter.getDefaultAdapter(applicationContext) != null

                val deviceInfo = DeviceInfo()
                deviceInfo.deviceManufacturer = Build.MANUFACTURER
                deviceInfo.deviceModel = Build.MODEL
                deviceInfo.deviceVersion = Build.VERSION.RELEASE
                deviceInfo.sdkVersion = "1.13.0"
                deviceInfo.deviceNfcAvailable = isNfcPresent.toString()

                val deviceJson = JsonMapper.mapper.writeValueAsString(deviceInfo)

                // Device details travel as Base64 JSON without line breaks, because a newline
                // would break the header value.
                httpURLConnection.setRequestProperty(
                    "UQ-Device-Info",
                    Base64.encodeToString(deviceJson.toByteArray(), Base64.NO_WRAP)
                )

                Logger.d(
                    httpURLConnection.javaClass.name,
                    "response code ${httpURLConnection.responseCode}"
                )

                // A 204 reply counts as success and leaves the cached file untouched.
                if (httpURLConnection.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return Result.success()
                }

                // A missing digest header makes this assignment throw, which lands in the catch
                // and retries.
                checksum = httpURLConnection.getHeaderField("UQ-File-Digest")

                writeResponseBodyToDisk(httpURLConnection.inputStream)
            }

            // The digest is compared against the temp file; a mismatch removes both copies so the
            // next attempt fetches the full model without If-Modified-Since.
            return if (CheckSumUtil.calculateCheckSum(tempFile.inputStream()) == checksum) {
                //move temp file to target file
                if (targetFile.exists())
                    targetFile.delete()
                targetReplaced = true

                // The copy goes to a fresh target file after the old one is deleted; both streams
                // are closed even when it fails.
                FileInputStream(tempFile).use { inputStream ->
                    FileOutputStream(targetFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                        outputStream.flush()
                    }
                }

                tempFile.delete()

                Result.success()
            } else {
                if (targetFile.exists())
                    targetFile.delete()
                if (tempFile.exists())
                    tempFile.delete()
                Result.retry()
            }
        } catch (e: Exception) {
            Logger.e(javaClass.name, e.message, e)
            // Remove files that may be only partially written: the download, and the target file
            // when the copy to it failed. An intact cached target stays.
            if (targetReplaced && targetFile.exists())
                targetFile.delete()
            if (tempFile.exists())
                tempFile.delete()
            return Result.retry()
        } finally {
            try {
                // Runs on every exit, including the early 204 return, to release the connection.
                // An error status has no input stream, and that must not skip the disconnect.
                runCatching { connection?.inputStream?.close() }
                connection?.disconnect()
            } catch (e: Exception) {
                Logger.e(DownloadWorker::class.java.name, e.message, e)
            }
        }
    }

    /**
     * Closing the stream and disconnecting interrupts a blocked read when WorkManager cancels the
     * work.
     */
    override fun onStopped() {
        super.onStopped()

        try {
            connection?.inputStream?.close()
        } catch (e: Exception) {
            Logger.e(DownloadWorker::class.java.name, e.message, e)
        }
        try {
            connection?.disconnect()
        } catch (e: Exception) {
            Logger.e(DownloadWorker::class.java.name, e.message, e)
        }
    }

    companion object {
        // The input key ScannerInitializer puts the model name under.
        const val KEY_MODEL = "key_model"
    }
}
