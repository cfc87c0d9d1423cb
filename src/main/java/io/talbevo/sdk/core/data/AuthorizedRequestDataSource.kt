/*
 * Fetches a resource with a session token: builds a GET request through the injected NetworkClient
 * and returns its String body, which may be null.
 */
package io.talbevo.sdk.core.data

import io.talbevo.sdk.core.network.NetworkClient
import javax.inject.Inject

internal class AuthorizedRequestDataSource @Inject constructor (
    private val networkRequestManager: NetworkClient
) {

    /**
     * The token is sent as the whole Authorization header value, with no scheme prefix added, and
     * Accept is set to any type.
     */
    suspend fun fetchWithToken(url: String, token: String): String? {
        return networkRequestManager.request(
            url,
            NetworkClient.HttpMethod.GET,
            mapOf("Authorization" to token, "Accept" to "*/*"),
            body = null,
            String::class.java
        )
    }
}
