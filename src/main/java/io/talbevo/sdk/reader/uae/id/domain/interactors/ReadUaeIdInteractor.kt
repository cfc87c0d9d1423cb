/*
 * Uploads eight card files to the UAE ID read endpoint as one multipart request, authorized with
 * the caller's token. Callers build Params and run the use case. execute switches to the IO
 * dispatcher and builds a MultipartHttpRequest on the repository's network client. It then returns
 * once the request call does, with no response data, since the response class is Unit.
 */
package io.talbevo.sdk.reader.uae.id.domain.interactors

import io.talbevo.sdk.core.domain.base.UseCase
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.network.MultipartHttpRequest
import io.talbevo.sdk.reader.uae.id.data.ReaderRepository

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadUaeIdInteractor @Inject constructor(
    private val readerRepository: ReaderRepository
) : UseCase<Unit, ReadUaeIdInteractor.Params>() {

    /**
     * The network work runs on Dispatchers.IO, so a caller on the main thread is suspended rather
     * than blocked until the request returns.
     */
    override suspend fun execute(params: Params): Unit = withContext(Dispatchers.IO) {
        // The token becomes the Authorization header value exactly as given, with no scheme prefix
        // added. The files are sent in the listed order, and no plain form fields are sent.
        MultipartHttpRequest(
                headers = mapOf("Authorization" to params.token),
                client = readerRepository.networkRequestManager,
                endpointPath = "api/v1/read/uae/id",
                formFields = null,
                responseClass = Unit::class.java,
                multipartFiles = listOf(
                    params.idnCn,
                    params.modifiableData,
                    params.nonModifiableData,
                    params.homeAddress,
                    params.workAddress,
                    params.photography,
                    params.rootCertificate,
                    params.signatureImage
                )
        ).execute()
    }

    /**
     * All eight files are required and non-null, so a request can't be built with any of them left
     * out.
     */
    data class Params(
        val token: String,
        val idnCn: MultipartFile,
        val modifiableData: MultipartFile,
        val nonModifiableData: MultipartFile,
        val homeAddress: MultipartFile,
        val workAddress: MultipartFile,
        val photography: MultipartFile,
        val rootCertificate: MultipartFile,
        val signatureImage: MultipartFile
    )
}
