/*
 * Sends an OCR scan as a multipart HTTP request and returns the parsed result. The token becomes
 * the Authorization header exactly as given, and the expiry flag goes into the query string, so
 * true yields api/v1/scan?disableExpiryValidation=true.
 */
package io.talbevo.sdk.scanner.data

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.network.MultipartHttpRequest
import io.talbevo.sdk.core.network.NetworkClient
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import io.talbevo.sdk.scanner.domain.repo.OcrRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScannerRepositoryImpl @Inject constructor(
    private val networkClient: NetworkClient
) : OcrRepository {

    override suspend fun performOcr(
        token: String,
        formFields: MutableMap<String, String>?,
        fileParts: MutableList<MultipartFile>?,
        disableExpiryValidation: Boolean
    ): OcrOutput {
        val path = "api/v1/scan?disableExpiryValidation=$disableExpiryValidation"

        val headers = mapOf("Authorization" to token)
        // The request runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // The result of execute is cast to OcrOutput, and any other type makes the cast throw
            // ClassCastException.
            MultipartHttpRequest(
                headers,
                networkClient,
                path,
                formFields,
                fileParts,
                OcrOutput::class.java
            ).execute() as OcrOutput
        }
    }
}
