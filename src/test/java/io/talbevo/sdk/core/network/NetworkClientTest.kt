/*
 * Exercises NetworkClient and MultipartHttpRequest against a local server. It covers the headers
 * taken from the SDK preferences, a multipart upload, and how error replies and an unreachable
 * host turn into ApiException. Each test gets its own server, started in the field initialiser and
 * stopped afterwards. It also gets one client built on the shared talbevo_preferences file.
 */
package io.talbevo.sdk.core.network

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.utils.JsonMapper
import io.talbevo.stubs.server.ServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn().apply { start() }
    private val preferences = PreferencesStore(context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE))
    private val client = NetworkClient(context, preferences)
    private val bearer = mapOf("Authorization" to "Bearer t")

    @After
    fun tearDown() = server.stop()

    @Test
    fun requestsCarryTheDeviceAndSessionHeaders() = runBlocking {
        preferences.saveString("key_session_id", "s-h")
        preferences.saveString("key_nonce", "n-h")
        preferences.saveString("KEY_USER_ID", "u-h")

        val info = client.request("api/v1/info", NetworkClient.HttpMethod.GET, bearer, null, String::class.java)

        val record = JsonMapper.mapper.readTree(info)
        assertEquals(listOf("s-h", "n-h", "u-h"), listOf("sessionId", "nonce", "userId").map { record[it].asText() })
        // A call typed as Unit returns null instead of a body.
        assertNull(client.request("api/v1/bc/rdc?enableMonitoring=false", NetworkClient.HttpMethod.PUT, bearer, null, Unit::class.java))
    }

    @Test
    fun multipartRequestSendsFieldsAndFiles() = runBlocking {
        // Three bytes are sent, so the server's reported byte count of 3 shows that the file body
        // arrived whole.
        val front = MultipartFile("frontImage", "front.jpg", byteArrayOf(1, 2, 3), "image/jpeg")
        val output = MultipartHttpRequest(bearer, client, "api/v1/scan?disableExpiryValidation=false",
            mapOf("documentType" to "UAE_ID"), listOf(front), Map::class.java).execute() as Map<*, *>

        // The server answers with per-side fields; the scanned document number and the image size
        // appear under "front".
        val fields = output["front"] as Map<*, *>
        assertEquals("123456789", fields["documentNumber"])
        assertEquals(3, fields["frontImageByteCount"])
    }

    @Test
    fun errorRepliesBecomeApiExceptions() {
        val unauthorized = assertThrows(ApiException::class.java) {
            // Without the Authorization header the server replies 401. The code comes back as
            // errorCode and the server's error string as errorMessage.
            runBlocking { client.request("api/v1/info", NetworkClient.HttpMethod.GET, null, null, String::class.java) }
        }
        assertEquals(401, unauthorized.errorCode)
        assertEquals("UNAUTHORIZED", unauthorized.errorMessage)

        val invalid = assertThrows(ApiException::class.java) {
            // A scan with neither fields nor files is rejected with 400 INVALID_INPUT.
            runBlocking { MultipartHttpRequest(bearer, client, "api/v1/scan", null, null, Map::class.java).execute() }
        }
        assertEquals(400, invalid.errorCode)
        assertEquals("INVALID_INPUT", invalid.errorMessage)

        // The other allowed host is not in this machine's hosts file, so it does not resolve: a
        // request with a body and an upload both end as a timeout.
        val offline = object : ContextWrapper(context) {
            // Each string resource read through this context resolves to the other host's address,
            // so the client built on it targets that host.
            override fun getResources(): Resources = object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
                override fun getString(id: Int) = "https://id.idverify.example/"
            }
        }
        val unreachable = NetworkClient(offline, preferences)
        for (call in listOf<suspend () -> Any?>(
            { unreachable.request("api/v1/event/error", NetworkClient.HttpMethod.POST, bearer, mapOf("a" to "b"), Unit::class.java) },
            { MultipartHttpRequest(bearer, unreachable, "api/v1/scan", null, null, Map::class.java).execute() }
        )) {
            // Both failures surface as ApiException with code 408, the code ErrorHandler shows as
            // an unavailable network.
            assertEquals(408, assertThrows(ApiException::class.java) { runBlocking { call() } }.errorCode)
        }
    }
}
