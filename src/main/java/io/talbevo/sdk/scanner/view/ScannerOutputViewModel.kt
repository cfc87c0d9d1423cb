/*
 * Holds the OCR interactor and two LiveData outputs. ScanCoroutine posts the result to ocrOutput,
 * then a SUCCESS or ERROR Resource to status, and labels each uploaded image with resolveMimeType.
 */
package io.talbevo.sdk.scanner.view

import android.webkit.MimeTypeMap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.core.utils.Resource
import io.talbevo.sdk.scanner.domain.interactor.ScanOcrInteractor
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import java.io.File
import javax.inject.Inject

internal class ScannerOutputViewModel @Inject constructor(
    val ocrInteractor: ScanOcrInteractor
) : ViewModel() {

    val ocrOutput = MutableLiveData<OcrOutput>()
    val status = MutableLiveData<Resource>()

    /**
     * Falls back to "image/jpeg" when the path has no extension, the type is unknown or blank, or
     * a call throws; "card.png" gives "image/png", "card" gives "image/jpeg".
     */
    fun resolveMimeType(file: File): String {
        return try {
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath)
            if (!extension.isNullOrBlank()) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.takeIf { it.isNotBlank() }
                    ?: "image/jpeg"
            } else {
                "image/jpeg"
            }
        } catch (e: Exception) {
            Logger.error("ScannerOutputViewModel", e)
            "image/jpeg"
        }
    }
}
