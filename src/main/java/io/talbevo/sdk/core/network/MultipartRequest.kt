/*
 * Opens a POST connection for a multipart/form-data body and exposes its output stream so callers
 * can write parts into it. init applies all connection settings and the passed headers before
 * fetching the output stream, and fetching that stream connects the request.
 */
package io.talbevo.sdk.core.network

import io.talbevo.sdk.core.utils.Logger
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Multipart form-data POST request using chunked streaming.
 */
class MultipartRequest(url: String, header: Map<String, String>) {

    /**
     * In multipart framing, twoHyphens + boundary + lineEnd opens each part, and twoHyphens +
     * boundary + twoHyphens closes the body.
     */
    val boundary = "*****"
    val lineEnd = "\r\n"
    val twoHyphens = "--"

    val connection: HttpURLConnection

    val outputStream: DataOutputStream

    init {
        Logger.log("http request", "POST $url")
        connection = URL(url).openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.readTimeout = NetworkClient.READ_TIMEOUT
        connection.connectTimeout = NetworkClient.CONNECT_TIMEOUT
        // Zero selects the default chunk size, so the body streams without a known length.
        connection.setChunkedStreamingMode(0)
        connection.setRequestProperty("Transfer-Encoding", "chunked")
        connection.setRequestProperty("Connection", "Keep-Alive")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

        for (entry in header.entries) {
            addHeader(entry.key, entry.value)
        }

        outputStream = DataOutputStream(connection.outputStream)
    }

    /**
     * Calling this after construction throws IllegalStateException, because init has already
     * opened the connection.
     */
    fun addHeader(key: String, value: String) {
        // Header values may carry credentials, so only the name is logged
        Logger.log("http request", key)
        connection.setRequestProperty(key, value)
    }
}
