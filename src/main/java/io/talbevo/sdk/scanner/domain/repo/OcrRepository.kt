/*
 * Suspend contract for OCR: a token plus optional form fields and file parts yield an OcrOutput.
 */
package io.talbevo.sdk.scanner.domain.repo

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.scanner.domain.model.OcrOutput

internal interface OcrRepository {
    suspend fun performOcr(token: String, formFields: MutableMap<String, String>?, fileParts: MutableList<MultipartFile>?, disableExpiryValidation: Boolean): OcrOutput
}
