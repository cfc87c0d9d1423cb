/*
 * Builds a multipart form request to the client's base URL plus the endpoint path, sends it and
 * turns the reply into an object of responseClass. execute first merges the caller's headers with
 * device, session, nonce and user headers drawn from client.preferences. It then writes each form
 * field and then each file as a part bounded by the MultipartRequest boundary, and closes with the
 * final boundary. A 2xx JSON body is parsed with JsonMapper, a 204 yields null and any other
 * status becomes an ApiException, with the connection disconnected on every exit.
 */
package io.talbevo.sdk.core.network

import android.os.Build
import android.util.Base64
import io.talbevo.sdk.core.KEY_DEVICE_NFC_AVAILABLE
import io.talbevo.sdk.core.KEY_NONCE
import io.talbevo.sdk.core.KEY_SESSION_ID
import io.talbevo.sdk.core.KEY_USER_IDENTIFIER
import io.talbevo.sdk.core.domain.model.DeviceInfo
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.utils.JsonMapper
import io.talbevo.sdk.core.utils.Logger
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.UnknownHostException

class MultipartHttpRequest(
    private val headers: Map<String, String>?,
    private val client: NetworkClient,
    private val endpointPath: String,
    private val formFields: Map<String, String>?,
    private val multipartFiles: List<MultipartFile>?,
    private val responseClass: Class<*>
) {

    /**
     * Returns the parsed body as Any?, so the caller casts it to responseClass; null means the
     * server answered 204.
     */
    suspend fun execute(): Any? {
        val allHeaders: MutableMap<String, String> = mutableMapOf()
        // Caller headers go in first, so any of them that share a name with the device, session,
        // nonce or user headers set below are overwritten.
        headers?.let { allHeaders.putAll(it) }

        // Device details are sent as base64-encoded JSON with every request
        val nfcAvailable: Boolean? = client.preferences.getBoolean(KEY_DEVICE_NFC_AVAILABLE)
        val deviceInfo = DeviceInfo().apply {
            deviceManufacturer = Build.MANUFACTURER
            deviceModel = Build.MODEL
            deviceVersion = Build.VERSION.RELEASE
            sdkVersion = "1.13.0"
            // The NFC flag is left unset when the preference holds no value, rather than being
            // sent as false.
            nfcAvailable?.let { deviceNfcAvailable = it.toString() }
        }
        allHeaders["UQ-Device-Info"] = Base64.encodeToString(
            JsonMapper.mapper.writeValueAsString(deviceInfo).toByteArray(),
            Base64.NO_WRAP
        )

        val sessionId = client.preferences.getString(KEY_SESSION_ID)
        // Null or empty preference values add no header at all, and the same holds for the nonce
        // and user headers below.
        if (!sessionId.isNullOrEmpty()) {
            allHeaders["UQ-Session-ID"] = sessionId
        }
        val nonce = client.preferences.getString(KEY_NONCE)
        if (!nonce.isNullOrEmpty()) {
            allHeaders["UQ-Nonce"] = nonce
        }
        val userId = client.preferences.getString(KEY_USER_IDENTIFIER)
        if (!userId.isNullOrEmpty()) {
            allHeaders["UQ-User-ID"] = userId
        }

        // Opening the output stream connects and the parts are written to it, so construction
        // and writing run inside the try too: their failures are mapped and the connection is
        // released like those of the reply.
        var multipartRequest: MultipartRequest? = null
        try {
            multipartRequest = MultipartRequest(
                "${client.baseUrl}$endpointPath", allHeaders
            )

            formFields?.forEach { (key, value) ->
                Logger.log("http request", "$key: $value")
                with(multipartRequest) {
                    // Each field part is the boundary line, its headers, a blank line and then the
                    // value followed by a line end.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd)
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"$key\"" + lineEnd)
                    outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd)

                    outputStream.writeBytes(lineEnd)
                    outputStream.writeBytes(value + lineEnd)
                    outputStream.flush()
                }
            }

            multipartFiles?.forEach { multipartFile ->
                with(multipartFile) {
                    Logger.log("http request", "$fieldName: $file")
                    with(multipartRequest) {
                        outputStream.writeBytes(twoHyphens + boundary + lineEnd)
                        outputStream.writeBytes(
                                "Content-Disposition: form-data; name=\"$fieldName\";filename=\"$fileName\"" + lineEnd
                        )
                        outputStream.writeBytes("Content-Type: $contentType")
                        outputStream.writeBytes(lineEnd)
                        outputStream.writeBytes("Content-Transfer-Encoding: binary")
                        outputStream.writeBytes(lineEnd)
                        outputStream.writeBytes(lineEnd)
                        // An empty byte array still produces a part with headers and an empty
                        // body.
                        if (file.isNotEmpty()) {
                            outputStream.write(file)
                        }
                        outputStream.writeBytes(lineEnd)
                        outputStream.flush()
                    }
                }
            }

            with(multipartRequest) {
                // The boundary wrapped in double hyphens on both sides marks the end of the
                // multipart body, and no parts may follow it.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
                outputStream.flush()
                outputStream.close()
            }


            multipartRequest.connection.apply {
                // Reading responseCode makes HttpURLConnection finish the request and wait for the
                // status line.
                Logger.log("http request", "$responseCode")
                // Error bodies come from errorStream, not inputStream; a missing (as on a redirect)
                // or blank body leaves errorCode and errorMessage as empty strings.
                if (responseCode !in 200..299) {

                    val errorJsonString = this.errorStream?.let { BufferedReader(InputStreamReader(it)) }?.use {
                        it.readText()
                    } ?: ""

                    Logger.log("http request", errorJsonString)

                    var errorCode = ""
                    var errorMessage = ""
                    if (errorJsonString.isNotBlank()) {

                        // A non-JSON error body makes readValue throw an IOException, which is
                        // caught by the outer handler, logged and rethrown instead of becoming an
                        // ApiException. For example, a 404 with {"error":"x","message":"y"}
                        // becomes ApiException(404, "x", "y").
                        val errorData: ErrorResponse =
                                JsonMapper.mapper.readValue(errorJsonString, ErrorResponse::class.java)

                        errorCode = errorData.error
                        errorMessage = errorData.message
                    }

                    throw ApiException(responseCode, errorCode, errorMessage)
                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return null
                }

                val resultJsonString = BufferedReader(InputStreamReader(BufferedInputStream(this.inputStream))).use {
                    it.readText()
                }

                Logger.log("http request", resultJsonString)

                try {
                    return JsonMapper.mapper.readValue(resultJsonString, responseClass)
                } catch (e: IOException) {
                    // Parse failures of a success body are rethrown as IllegalStateException, so
                    // they escape the IOException handler below unlogged.
                    throw IllegalStateException(e.message, e)
                }
            }
        } catch (e: IOException) {
            Logger.log("http request", e)
            // An unresolvable host is reported as status 408 with an empty code and message; every
            // other IOException propagates unchanged.
            if (e is UnknownHostException) {
                throw ApiException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "", "")
            } else {
                throw e
            }
        } finally {
            // The safe calls cover the case where the MultipartRequest constructor threw, which
            // leaves nothing to disconnect.
            multipartRequest?.connection?.disconnect()
        }
    }
}
