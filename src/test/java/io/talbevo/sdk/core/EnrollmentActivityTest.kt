/*
 * Drives EnrollmentActivity end to end against a local server started before each test. Each test
 * builds an enrollment intent through TalbevoBuilder and launches the activity. It then plays the
 * scan and read activities by answering each activity started for a result, in turn, with
 * TestHost.answer. Outcomes are read from the finished activity's shadow. A successful run gives
 * RESULT_OK with the session record as a JSON string under "data". A cancellation or failure gives
 * RESULT_CANCELED with a SessionStatus under "key_session_status". The server must be running and
 * the SDK initialised before any builder is used, because build refuses an uninitialised SDK.
 */
package io.talbevo.sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import io.talbevo.sdk.TestHost
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.utils.JsonMapper
import io.talbevo.stubs.server.ServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EnrollmentActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn()

    @Before
    fun setUp() {
        server.start()
        // Clearing the flag makes init run its full setup again; TalbevoSDKTest shows that a
        // repeat init on an already initialised SDK only swaps the tracer.
        TalbevoSDK.isSDKInitialized = false
        TalbevoSDK.init(context)
        // The test package manager reports NFC as present for every test in this class.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Every test uses one UAE_ID document with forced reading, token "t" (sent as "Bearer t"),
     * session "enrollment-1" and nonce "n-1". Rooted-device usage is enabled, so build cannot
     * throw UnsupportedDeviceException. setup() takes the activity through create, start and
     * resume, so its first activity for a result is already started when the test answers.
     */
    private fun controller(builder: TalbevoBuilder.Enrollment): ActivityController<EnrollmentActivity> {
        val document = Document(DocumentType.UAE_ID, readingConfiguration = ReadingConfigurationBuilder().forceReading(true).build())
        val intent = builder.add(document).setToken("t").setSessionId("enrollment-1").setNonce("n-1").enableRootedDeviceUsage().build(context)
        return Robolectric.buildActivity(EnrollmentActivity::class.java, intent).setup()
    }

    private fun start(builder: TalbevoBuilder.Enrollment): Activity = controller(builder).get()

    /**
     * Waits for the finish, then requires RESULT_CANCELED before casting the status extra, so a
     * run that unexpectedly succeeded fails here instead of returning a status.
     */
    private fun sessionStatus(activity: Activity): SessionStatus {
        TestHost.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
    }

    @Test
    fun enrollmentScansReadsChecksAndReturnsTheServersRecord() {
        // Adds an activity for the background check's action to the package manager, so that
        // step's intent resolves.
        TestHost.installActivityFor("io.talbevo.sdk.io.talbevo.sdk.background.check")
        // With skipView the test answers only the scan and the read; the check itself shows up in
        // the server's record checked below.
        val activity = start(TalbevoBuilder.Enrollment().enableBackgroundCheck(BackgroundCheckConfigurationBuilder().skipView().build()))

        // Order matters because answer always takes the next started activity: first the scan,
        // then the read. The scanner's output map is handed to the reader unchanged, as the extras
        // asserted on read show.
        val scan = TestHost.answer(activity, Activity.RESULT_OK, Intent().putExtra("data", hashMapOf("documentNumber" to "123456789")))
        assertEquals("io.talbevo.sdk.io.talbevo.sdk.scanner", scan.action)
        val read = TestHost.answer(activity, Activity.RESULT_OK)
        assertEquals("io.talbevo.sdk.io.talbevo.sdk.reader.uae.id", read.action)
        assertEquals(hashMapOf("documentNumber" to "123456789"), read.getSerializableExtra("data"))

        TestHost.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = JsonMapper.mapper.readTree(shadowOf(activity).resultIntent.getStringExtra("data"))
        // The returned JSON must equal the server's stored record for "enrollment-1" as a tree,
        // and the nonce "n-1" set on the builder comes back in it.
        assertEquals(JsonMapper.mapper.valueToTree<com.fasterxml.jackson.databind.JsonNode>(server.sessionRecord("enrollment-1")), data)
        assertEquals("RDC", data["backgroundCheck"]["type"].asText())
        assertEquals("n-1", data["nonce"].asText())
    }

    @Test
    fun cancelledScanEndsWithUserCancel() {
        val activity = start(TalbevoBuilder.Enrollment())
        // The first started activity is the scan, so cancelling it ends at SessionTask.SCAN with
        // USER_CANCEL and no data, since returnDataForIncompleteSession was not set.
        TestHost.answer(activity, Activity.RESULT_CANCELED)

        val status = sessionStatus(activity)
        assertEquals(SessionStatusCode.USER_CANCEL, status.sessionStatusCode)
        assertEquals(SessionTask.SCAN, status.sessionTask)
        assertNull(status.data)
    }

    @Test
    fun failedReadReturnsTheIncompleteSessionWhenAskedFor() {
        val activity = start(TalbevoBuilder.Enrollment().returnDataForIncompleteSession())
        // An empty scan map is enough to move on to the read step.
        TestHost.answer(activity, Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>()))
        // The reader's CHIP_VALIDATION_FAILED becomes a SESSION_INVALIDATED status at READING.
        // Because returnDataForIncompleteSession was set, the status carries the session as JSON
        // with complete=false, and the server still holds a record for it.
        TestHost.answer(activity, Activity.RESULT_CANCELED, Intent().putExtra("key_error", io.talbevo.sdk.core.network.ErrorStatus.CHIP_VALIDATION_FAILED))

        val status = sessionStatus(activity)
        assertEquals(SessionStatusCode.SESSION_INVALIDATED_CHIP_VALIDATION_FAILED, status.sessionStatusCode)
        assertEquals(SessionTask.READING, status.sessionTask)
        val data = JsonMapper.mapper.readTree(status.data)
        assertFalse(data["complete"].asBoolean())
        assertEquals("enrollment-1", data["sessionId"].asText())
        assertTrue(server.sessionRecord("enrollment-1") != null)
    }

    @Test
    fun stepOpenAcrossRecreationIsTheOneThatFails() {
        // After the scan is answered the read step is open. recreate() destroys and rebuilds the
        // activity, yet the cancelled result delivered to the new instance is still put down to
        // READING and not SCAN, so the open step must survive recreation.
        val controller = controller(TalbevoBuilder.Enrollment().returnDataForIncompleteSession())
        TestHost.answer(controller.get(), Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>()))
        controller.recreate()
        TestHost.answer(controller.get(), Activity.RESULT_CANCELED)

        val status = sessionStatus(controller.get())
        assertEquals(SessionTask.READING, status.sessionTask)
        assertFalse(JsonMapper.mapper.readTree(status.data)["complete"].asBoolean())
    }
}
