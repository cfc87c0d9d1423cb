/*
 * Checks TalbevoBuilder's three builders, Enrollment, FaceSession and AccountRecovery: what build
 * puts into the intent and which inputs it refuses. The refused helper compares a refusal's
 * message with the string resource the builder uses. Checks that are plain preconditions are
 * matched by exception type instead. setUp re-initialises the SDK and clears
 * ShadowRootBeer.rooted, so each test starts initialised and unrooted.
 * enrollmentRefusesWhatItChecks changes both, and the tests after it rely on this reset.
 */
package io.talbevo.sdk.core

import android.content.Context
import io.talbevo.sdk.R
import io.talbevo.sdk.ShadowRootBeer
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TalbevoBuilderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TalbevoSDK.isSDKInitialized = false
        TalbevoSDK.init(context)
        ShadowRootBeer.rooted = false
    }

    /**
     * Any exception type passes; only the message has to equal the resolved resource string, so
     * refusals that share an exception class are still told apart.
     */
    private fun refused(message: Int, build: () -> Unit) {
        val error = assertThrows(Exception::class.java) { build() }
        assertEquals(context.getString(message), error.message)
    }

    @Test
    fun enrollmentBuildsTheSessionForEnrollmentActivity() {
        val document = Document(
            DocumentType.UAE_ID,
            readingConfiguration = ReadingConfigurationBuilder().forceReading(true).build(),
            faceScanMinimumMatchLevel = 2,
            faceReadMinimumMatchLevel = 4
        )
        val builder = TalbevoBuilder.Enrollment().add(document).setToken("abc").setSessionId("s-1")
            .enableBackgroundCheck(BackgroundCheckConfigurationBuilder().skipView().build())
            .enableFacialRecognition(FacialRecognitionConfigurationBuilder().setScanMinimumMatchLevel(3).build())
        builder.build(context)
        // a second build of the same builder sends the same token
        val intent = builder.build(context)

        assertEquals(EnrollmentActivity::class.java.name, intent.component!!.className)
        val data = intent.getParcelableExtra<SessionData>("data")!!
        assertEquals("Bearer abc", data.authorizationToken)
        assertEquals("s-1", data.sessionId)
        assertTrue(data.backgroundCheck!!.skipView)
        // matchLevels is an &-joined string. It holds each document's levels as TYPE;level, here
        // UAE_ID's scan level 2 and read level 4, followed by the builder's own scan level 3 as
        // scanDefaultMinimumMatchLevel.
        assertEquals(
            "scanMinimumMatchLevel=UAE_ID;2&readMinimumMatchLevel=UAE_ID;4&scanDefaultMinimumMatchLevel=3",
            data.facialRecognition!!.matchLevels
        )
    }

    @Test
    fun enrollmentRefusesWhatItChecks() {
        val uaeId = Document(DocumentType.UAE_ID)
        refused(R.string.uq_error_document_missing) { TalbevoBuilder.Enrollment().setToken("t").build(context) }
        refused(R.string.uq_error_auth_token_missing) { TalbevoBuilder.Enrollment().add(uaeId).build(context) }
        // UAE_VL with facial recognition is refused, while UAE_ID with it builds in the test
        // above, so this check depends on the document type.
        refused(R.string.uq_error_enrollment_facial_recognition_not_supported) {
            TalbevoBuilder.Enrollment().add(Document(DocumentType.UAE_VL)).setToken("t").enableFacialRecognition().build(context)
        }
        // A negative level inside a ready-made specification is only caught at build time. The
        // configuration builder, by contrast, rejects 0 as soon as the setter is called.
        assertThrows(IllegalStateException::class.java) {
            TalbevoBuilder.Enrollment().add(uaeId).setToken("t")
                .enableFacialRecognition(FacialRecognitionSpecification(scanMinimumMatchLevel = -1)).build(context)
        }
        assertThrows(IllegalStateException::class.java) { FacialRecognitionConfigurationBuilder().setReadMinimumMatchLevel(0) }

        // With the device seen as rooted, build throws UnsupportedDeviceException unless
        // enableRootedDeviceUsage was called.
        ShadowRootBeer.rooted = true
        assertThrows(UnsupportedDeviceException::class.java) { TalbevoBuilder.Enrollment().add(uaeId).setToken("t").build(context) }
        TalbevoBuilder.Enrollment().add(uaeId).setToken("t").enableRootedDeviceUsage().build(context)

        // Cleared last, because every earlier build in this test needs an initialised SDK. The
        // init check refuses even with a valid document and token.
        TalbevoSDK.isSDKInitialized = false
        refused(R.string.uq_error_sdk_init) { TalbevoBuilder.Enrollment().add(uaeId).setToken("t").build(context) }
    }

    @Test
    fun faceSessionBuildsAndChecks() {
        // FaceSession puts the bearer token in its own KEY_TOKEN extra next to FaceSessionData. A
        // minimum match level of 5 is accepted here, while 0 is rejected below.
        val intent = TalbevoBuilder.FaceSession().setToken("abc").setSessionId("s-2").setMinimumMatchLevel(5).build(context)
        assertEquals(FaceSessionActivity::class.java.name, intent.component!!.className)
        assertEquals("Bearer abc", intent.getStringExtra(KEY_TOKEN))
        assertEquals(5, intent.getParcelableExtra<FaceSessionData>("data")!!.facialRecognition.minimumMatchLevel)

        // Blank strings count as missing: a single space fails both the token check and the
        // session id check.
        refused(R.string.uq_error_auth_token_missing) { TalbevoBuilder.FaceSession().setToken(" ").setSessionId("s").build(context) }
        refused(R.string.uq_error_enrollment_session_id_missing) { TalbevoBuilder.FaceSession().setToken("t").setSessionId(" ").build(context) }
        assertThrows(IllegalStateException::class.java) { TalbevoBuilder.FaceSession().setMinimumMatchLevel(0) }
    }

    @Test
    fun accountRecoveryBuildsAndChecks() {
        val builder = TalbevoBuilder.AccountRecovery().setToken("abc").setEnrollmentIdentifier("user-1")
        // AccountRecovery is also built twice, and the second intent must still carry "Bearer abc"
        // and not a doubled prefix.
        builder.build(context)
        val intent = builder.build(context)
        assertEquals(AccountRecoveryActivity::class.java.name, intent.component!!.className)
        assertEquals("Bearer abc", intent.getStringExtra(KEY_TOKEN))
        assertEquals("user-1", intent.getParcelableExtra<AccountRecoveryData>("data")!!.enrollmentIdentifier)

        refused(R.string.uq_error_enrollment_identifier_missing) { TalbevoBuilder.AccountRecovery().setToken("t").build(context) }
        refused(R.string.uq_error_auth_token_missing) { TalbevoBuilder.AccountRecovery().setEnrollmentIdentifier("u").build(context) }
    }
}
