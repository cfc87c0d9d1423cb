/*
 * Sends JSON requests over HttpURLConnection to the configured base URL and turns each reply into
 * a typed result or an ApiException. The suspend call runs on the IO dispatcher. It adds caller
 * headers, then a Base64 device-info header and any stored session, nonce and user values from the
 * preferences store. It writes the body, reads the status, and then either parses the success body
 * or throws with the parsed error fields. Every connection that reaches the try block is
 * disconnected before the call returns.
 */
package io.talbevo.sdk.core.network

import android.content.Context
import android.os.Build
import android.util.Base64
import io.talbevo.sdk.core.KEY_DEVICE_NFC_AVAILABLE
import io.talbevo.sdk.core.KEY_NONCE
import io.talbevo.sdk.core.KEY_SESSION_ID
import io.talbevo.sdk.core.KEY_USER_IDENTIFIER
import io.talbevo.sdk.core.SdkUtils
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.DeviceInfo
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.utils.JsonMapper
import io.talbevo.sdk.core.utils.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkClient @Inject constructor(context: Context, internal val preferences: PreferencesStore) {
    /**
     * The path is appended with no separator, so baseUrl plus path must already form a valid URL.
     */
    internal val baseUrl = SdkUtils.getBaseUrl(context)

    enum class HttpMethod { GET, POST, PUT }

    /**
     * Returns null for a 204 reply; otherwise returns the body as raw text when responseType is
     * String, or deserialised into responseType.
     */
    suspend fun <T> request(path: String, method: HttpMethod, headers: Map<String, String>?, body: Any?, responseType: Class<T>): T? = withContext(Dispatchers.IO) {
        val url = URL(baseUrl + path)
        Logger.log("----http url", baseUrl + path)
        // This throw comes before the try, so it is neither logged nor followed by a disconnect.
        val connection = (url.openConnection() as? HttpURLConnection) ?: throw Exception("Cannot open HttpURLConnection")
        connection.apply {
            requestMethod = method.name
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            useCaches = false
            // A 3xx status is not followed; it lands in the error branch below.
            instanceFollowRedirects = false
            // A GET request gets no output stream and none of the JSON content headers.
            if (method != HttpMethod.GET) {
                doOutput = true
                if (body != null) {
                    // A chunk length of 0 asks for the default size, so the body length need not
                    // be known before writing.
                    setChunkedStreamingMode(0)
                    setRequestProperty("Transfer-Encoding", "chunked")
                }
                setRequestProperty("Content-Type", "application/json; utf-8")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            // Caller headers are set first; setRequestProperty replaces values, so a caller header
            // with the same name as a later header is overwritten.
            headers?.forEach { (key, value) ->
                setRequestProperty(key, value)
            }
            // A missing flag is reported as false.
            val nfcAvailable = preferences.getBoolean(KEY_DEVICE_NFC_AVAILABLE) ?: false
            // The device info is serialised to JSON, encoded as UTF-8 and Base64-encoded with
            // NO_WRAP, so the header value has no line breaks.
            setRequestProperty(
                    "UQ-Device-Info",
                    Base64.encodeToString(
                            JsonMapper.mapper.writeValueAsString(
                                    DeviceInfo().apply {
                                        deviceManufacturer = Build.MANUFACTURER
                                        deviceModel = Build.MODEL
                                        deviceVersion = Build.VERSION.RELEASE
                                        sdkVersion = "1.13.0"
                                        deviceNfcAvailable = nfcAvailable.toString()
                                    }
                            ).toByteArray(StandardCharsets.UTF_8),
                            Base64.NO_WRAP
                    )
            )
            // A missing or empty stored value leaves the header out entirely.
            preferences.getString(KEY_SESSION_ID)?.takeIf { it.isNotEmpty() }?.let {
                setRequestProperty("UQ-Session-ID", it)
            }
            preferences.getString(KEY_NONCE)?.takeIf { it.isNotEmpty() }?.let {
                setRequestProperty("UQ-Nonce", it)
            }
            preferences.getString(KEY_USER_IDENTIFIER)?.takeIf { it.isNotEmpty() }?.let {
                setRequestProperty("UQ-User-ID", it)
            }
            // Only header names are logged; values may carry session data
            for ((key, _) in connection.requestProperties) {
                Logger.log("http headers", "$key")
            }
        }
        try {
            // The body is written after all headers are set, because opening the output stream
            // commits the request headers. Opening it connects, so it is inside the try.
            body?.let {
                val requestBody = JsonMapper.mapper.writeValueAsString(it)
                connection.outputStream.use { os ->
                    os.write(requestBody.toByteArray(StandardCharsets.UTF_8))
                }
            }
            // Reading responseCode sends the request, so for GET this is where the connection
            // happens.
            if (connection.responseCode !in 200..299) {
                // A redirect has no error body, which counts as a blank one.
                val errorResponse = connection.errorStream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() } ?: ""
                Logger.log("----http result", "${connection.responseCode} $errorResponse")
                val (error, errorDescription) =
                        if (errorResponse.isNotBlank())
                            // A non-blank body that the mapper cannot parse as ErrorResponse
                            // throws from here, and the catch rethrows that error in place of an
                            // ApiException.
                            JsonMapper.mapper.readValue(errorResponse, ErrorResponse::class.java).let { it.error to it.message }
                        else
                            "" to ""
                throw ApiException(connection.responseCode, error, errorDescription)
            } else {
                // A 204 reply returns null without touching the input stream.
                if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return@withContext null
                }
                val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                Logger.log("----http result", response)
                // The cast to T is unchecked.
                parseResponse(response, responseType) as T?
            }
        } catch (exception: Exception) {
            Logger.log("----http request", exception)
            // An unknown host becomes an ApiException with code 408 and empty strings. Every other
            // exception, including the ApiException thrown above, is rethrown unchanged.
            throw when (exception) {
                is UnknownHostException -> ApiException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "", "")
                else -> exception
            }
        } finally {
            // This also runs after the early null return for 204.
            connection.disconnect()
        }
    }

    /**
     * When JSON parsing fails with an IOException, it is wrapped in an IllegalStateException that
     * keeps the original message and cause.
     */
    private fun parseResponse(response: String, responseType: Class<*>): Any? {
        return try {
            when (responseType) {
                String::class.java -> response
                else -> JsonMapper.mapper.readValue(response, responseType)
            }
        } catch (e: IOException) {
            throw IllegalStateException(e.message, e)
        }
    }

    companion object {
        /**
         * Both values are in milliseconds: 15 s to connect and 40 s to read.
         */
        internal const val CONNECT_TIMEOUT = 15000
        internal const val READ_TIMEOUT = 40000
    }
}
