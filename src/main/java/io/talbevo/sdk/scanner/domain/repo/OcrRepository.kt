package io.talbevo.sdk.scanner.domain.repo

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.scanner.domain.model.OcrOutput

internal interface OcrRepository {
    /**
     * The result is nullable, so callers must handle a missing OcrOutput.
     */
    suspend fun performOcr(url: String, params: Map<String, String>, files: List<MultipartFile>, enabled: Boolean): OcrOutput?
}
