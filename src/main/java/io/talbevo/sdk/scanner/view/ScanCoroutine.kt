package io.talbevo.sdk.scanner.view

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.core.utils.Resource
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.scanner.domain.interactor.ScanOcrInteractor
import java.io.File
import kotlinx.coroutines.CancellationException

internal class ScanCoroutine(
    val viewModel: ScannerOutputViewModel,
    val token: String,
    val documentType: String,
    val frontImage: File?,
    val backImage: File?,
    val isExpiredDocumentAllowed: Boolean
) {
    suspend fun scan() {
        try {
            // The OCR result is posted before the SUCCESS status, so a status observer reading
            // ocrOutput finds the new value. postValue allows calling from a background coroutine.
            viewModel.ocrOutput.postValue(
                viewModel.ocrInteractor.execute(
                    ScanOcrInteractor.Params(
                        token = token,
                        formFields = mutableMapOf("documentType" to documentType),
                        fileParts = listOfNotNull(
                            frontImage?.let { file ->
                                MultipartFile(
                                    fieldName = "frontImage",
                                    fileName = file.name.takeIf { it.isNotBlank() } ?: "frontImage.jpg",
                                    file = file.readBytes(),
                                    contentType = viewModel.resolveMimeType(file)
                                )
                            },
                            backImage?.let { file ->
                                MultipartFile(
                                    fieldName = "backImage",
                                    fileName = file.name.takeIf { it.isNotBlank() } ?: "backImage.jpg",
                                    file = file.readBytes(),
                                    contentType = viewModel.resolveMimeType(file)
                                )
                            }
                        ).toMutableList(),
                        isExpiredDocumentAllowed = isExpiredDocumentAllowed
                    )
                )
            )
            // SUCCESS carries no payload; the result itself is delivered only through ocrOutput.
            viewModel.status.postValue(Resource(Status.SUCCESS, null))
        } catch (e: CancellationException) {
            // A cancelled caller is no failure of the scan: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // Any failure, from file reading or the interactor, is logged and turned into an ERROR
            // status holding the exception rather than being rethrown.
            Logger.error("scan", e)
            viewModel.status.postValue(Resource(Status.ERROR, e))
        }
    }
}
