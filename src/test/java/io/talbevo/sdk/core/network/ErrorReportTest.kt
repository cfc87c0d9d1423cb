/*
 * Checks that an error passed to ErrorReportScheduler.onResult reaches the server through
 * WorkManager. The test prepares WorkManager and a validated network and stores a session id in
 * the SDK preferences. It then reports the error, waits until the server logs an error event for
 * that session and checks the event's fields.
 */
package io.talbevo.sdk.core.network

import android.content.Context
import io.talbevo.sdk.TestHost
import io.talbevo.sdk.core.network.worker.ErrorReportScheduler
import io.talbevo.stubs.server.ServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorReportTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn().apply { start() }

    @After
    fun tearDown() = server.stop()

    @Test
    fun reportedErrorReachesTheServer() {
        TestHost.initWorkManager()
        // commit writes synchronously, so the session id is stored before the report is scheduled;
        // the server files the event under "s-9".
        context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE).edit().putString("key_session_id", "s-9").commit()

        ErrorReportScheduler(context).onResult("Bearer t", "at Reader.read", "Reading failed")

        TestHost.waitUntil { server.errorEvents("s-9").isNotEmpty() }
        val event = server.errorEvents("s-9")[0]
        assertEquals("Reading failed", event["errorMessage"])
        assertEquals("at Reader.read", event["stackTrace"])
        // The test passes only the token, stack trace and message, so devicePlatform is filled in
        // by the reporting side.
        assertEquals("Android", event["devicePlatform"])
    }
}
