/*
 * Use case that forwards its parameters unchanged to the OCR repository and returns the
 * repository's result.
 */
package io.talbevo.sdk.scanner.domain.interactor

import io.talbevo.sdk.core.domain.base.UseCase
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import io.talbevo.sdk.scanner.domain.repo.OcrRepository
import javax.inject.Inject

internal class ScanOcrInteractor @Inject constructor(
    private val scannerRepository: OcrRepository
) : UseCase<OcrOutput, ScanOcrInteractor.Params>() {
    override suspend fun execute(params: Params): OcrOutput {
        // isExpiredDocumentAllowed is passed as the repository's disableExpiryValidation argument,
        // so true turns expiry validation off.
        return scannerRepository.performOcr(
            params.token,
            params.formFields,
            params.fileParts,
            params.isExpiredDocumentAllowed
        )
    }

    /**
     * Form fields and file parts may be null and are handed on as given.
     */
    data class Params(
        val token: String,
        val formFields: MutableMap<String, String>?,
        val fileParts: MutableList<MultipartFile>?,
        val isExpiredDocumentAllowed: Boolean
    )
}
