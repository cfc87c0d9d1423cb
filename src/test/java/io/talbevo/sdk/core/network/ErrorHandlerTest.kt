/*
 * Feeds ErrorHandler.handleError API failures with chosen HTTP statuses and error strings, plus
 * one IOException. It checks which errors end the screen and which are only shown. An error that
 * ends the screen returns an ErrorStatus and finishes the activity with it under "key_error". An
 * error that is only shown returns null and appears as a toast. The handler keeps state between
 * calls, as the two server errors at the end show.
 */
package io.talbevo.sdk.core.network

import io.talbevo.sdk.R
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.exceptions.ApiException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ErrorHandlerTest {
    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    private val handler = ErrorHandler(activity)

    /**
     * Wraps the status and error string in an ApiException whose third argument is empty.
     */
    private fun handle(status: Int, error: String = "") =
        ErrorHandler.handleError(handler, activity, ApiException(status, error, ""))

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun statusesThatEndTheScreen() {
        // A 400 is split by its error string: SESSION_EXPIRED_OR_NOT_FOUND and INVALID_INPUT end
        // the session, while the scan and read validation errors do not.
        assertEquals(ErrorStatus.INVALID_SESSION, handle(400, "SESSION_EXPIRED_OR_NOT_FOUND"))
        assertTrue(activity.isFinishing)
        assertEquals(ErrorStatus.INVALID_SESSION, shadowOf(activity).resultIntent.getSerializableExtra("key_error"))
        assertEquals(ErrorStatus.INVALID_SESSION, handle(400, "INVALID_INPUT"))
        assertEquals(ErrorStatus.INVALID_SESSION, handle(401))
        assertEquals(ErrorStatus.FORBIDDEN, handle(403))
        assertEquals(ErrorStatus.PAYLOAD_ERROR, handle(413))
        // A status with no mapping of its own, such as 404, falls to UNEXPECTED_ERROR.
        assertEquals(ErrorStatus.UNEXPECTED_ERROR, handle(404))
    }

    @Test
    fun errorsThatAreOnlyShown() {
        assertNull(handle(400, "SCAN_DOCUMENT_EXPIRED"))
        assertEquals(activity.getString(R.string.uq_error_scan_document_expired), toast())
        assertNull(handle(400, "READ_DOCUMENT_VALIDATION_FAILED"))
        // The toast count is still 1, so READ_DOCUMENT_VALIDATION_FAILED returns null without
        // showing a toast.
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(handle(408))
        assertEquals(activity.getString(R.string.uq_error_network_unavailable), toast())
        // A transport IOException gets the generic message and no status.
        assertNull(ErrorHandler.handleError(handler, activity, IOException("reset")))
        assertEquals(activity.getString(R.string.uq_error_something_wrong), toast())

        // A server error is only shown once; the next one, from any request, ends the screen.
        assertNull(handle(500))
        assertEquals(activity.getString(R.string.uq_error_internal_error), toast())
        assertEquals(ErrorStatus.INTERNAL_ERROR, handle(503))
        assertTrue(activity.isFinishing)
    }
}
