/*
 * Runs the two face flows, FaceSessionActivity and AccountRecoveryActivity, against a local
 * server. Each test builds an intent with TalbevoBuilder, launches the activity, answers the one
 * face activity it starts and reads the outcome from the finished activity's shadow. setUp
 * re-initialises the SDK and installs an activity for the face action, so the face step's intent
 * resolves.
 */
package io.talbevo.sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.talbevo.sdk.TestHost
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.utils.JsonMapper
import io.talbevo.stubs.server.ServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceSessionActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn()

    @Before
    fun setUp() {
        server.start()
        TalbevoSDK.isSDKInitialized = false
        TalbevoSDK.init(context)
        TestHost.installActivityFor("io.talbevo.sdk.io.talbevo.sdk.face")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Used only for successful runs: it asserts RESULT_OK, then parses the "data" string extra as
     * JSON.
     */
    private fun finishedData(activity: Activity): com.fasterxml.jackson.databind.JsonNode {
        TestHost.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return JsonMapper.mapper.readTree(shadowOf(activity).resultIntent.getStringExtra("data"))
    }

    @Test
    fun faceSessionRunsTheFaceStepAndClosesTheSession() {
        val intent = TalbevoBuilder.FaceSession().setToken("t").setSessionId("face-1").setNonce("n-2")
            .enableRootedDeviceUsage().build(context)
        val activity = Robolectric.buildActivity(FaceSessionActivity::class.java, intent).setup().get()

        val face = TestHost.answer(activity, Activity.RESULT_OK)
        // The face activity gets the token with the "Bearer " prefix that the builder adds to "t".
        assertEquals("Bearer t", face.getStringExtra(KEY_TOKEN))

        // sessionId and nonce come back in the result exactly as they were passed to the builder.
        val data = finishedData(activity)
        assertEquals("face-1", data["sessionId"].asText())
        assertEquals("n-2", data["nonce"].asText())
    }

    @Test
    fun accountRecoverySendsTheEnrollmentIdentifierAsUserId() {
        val intent = TalbevoBuilder.AccountRecovery().setToken("t").setEnrollmentIdentifier("user-7")
            .enableRootedDeviceUsage().build(context)
        val activity = Robolectric.buildActivity(AccountRecoveryActivity::class.java, intent).setup().get()
        TestHost.answer(activity, Activity.RESULT_OK)

        // The enrollment identifier set on the builder reaches the result as userId.
        assertEquals("user-7", finishedData(activity)["userId"].asText())
    }

    @Test
    fun failedFaceStepEndsWithItsStatus() {
        val intent = TalbevoBuilder.FaceSession().setToken("t").setSessionId("face-2").enableRootedDeviceUsage().build(context)
        val activity = Robolectric.buildActivity(FaceSessionActivity::class.java, intent).setup().get()
        // No wait precedes the reads below, so the cancelled result is already set when answer
        // returns. FACE_RECOGNITION_FAILED from the face activity becomes
        // SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS, with the task reported as FACE.
        TestHost.answer(activity, Activity.RESULT_CANCELED, Intent().putExtra(KEY_ERROR, ErrorStatus.FACE_RECOGNITION_FAILED))

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val status = shadowOf(activity).resultIntent.getSerializableExtra(KEY_SESSION_STATUS) as SessionStatus
        assertEquals(SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS, status.sessionStatusCode)
        assertEquals(SessionTask.FACE, status.sessionTask)
    }
}
