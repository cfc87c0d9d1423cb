/*
 * Turns failed network calls into user feedback and, in some cases, a terminal ErrorStatus.
 * handleError reads an ApiException's HTTP code and either shows a localized toast, using
 * getErrorResId for 400 messages, or picks a status. Any status it picks ends the flow through the
 * listener's BaseActivity.finishWithError and is also returned. The server-error counter lives in
 * the companion, so every ErrorHandler instance and every caller shares it.
 */
package io.talbevo.sdk.core.network

import android.content.Context
import io.talbevo.sdk.R
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.utils.ToastUtils
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_ENTITY_TOO_LARGE
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_INTERNAL_ERROR
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.HttpURLConnection.HTTP_UNAVAILABLE

class ErrorHandler(val context: Context) {
    
    companion object {

        // Server errors are retried once silently before being reported as INTERNAL_ERROR
        private var internalErrorCount = 0

        /**
         * Returns null when the error was only toasted or ignored, so the caller carries on.
         * showError suppresses toasts for API errors but not the generic toast for other
         * throwables.
         */
        fun handleError(handler: ErrorHandler, listener: NetworkListener, throwable: Throwable, showError: Boolean = true): ErrorStatus? {
            var status: ErrorStatus? = null

            if (throwable is ApiException) {
                // Codes not listed below, such as 404, map to UNEXPECTED_ERROR.
                when (throwable.errorCode) {
                    HTTP_BAD_REQUEST -> {
                        // These two codes end the session instead of toasting, even though
                        // getErrorResId has strings for them.
                        if (throwable.errorMessage == "SESSION_EXPIRED_OR_NOT_FOUND" || throwable.errorMessage == "INVALID_INPUT") {
                            status = ErrorStatus.INVALID_SESSION
                        } else {
                            // The two read-document codes yield neither a toast nor a status here.
                            if (showError &&
                                throwable.errorMessage != "READ_DOCUMENT_INVALID_SIGNATURE" &&
                                throwable.errorMessage != "READ_DOCUMENT_VALIDATION_FAILED"
                            ) {
                                val errorResId = handler.getErrorResId(throwable.errorMessage)
                                ToastUtils.showToast(handler.context, errorResId)
                            }
                        }
                    }
                    HTTP_UNAUTHORIZED -> status = ErrorStatus.INVALID_SESSION
                    HTTP_FORBIDDEN -> status = ErrorStatus.FORBIDDEN
                    HTTP_INTERNAL_ERROR, HTTP_UNAVAILABLE -> {
                        // The first 500 or 503 only toasts and bumps the shared counter. The next
                        // one, from any caller, yields INTERNAL_ERROR and resets the counter, so
                        // 503 then 500 returns null and then INTERNAL_ERROR.
                        if (internalErrorCount > 0) {
                            status = ErrorStatus.INTERNAL_ERROR
                            internalErrorCount = 0
                        }
                        else {
                            if (showError) ToastUtils.showToast(handler.context, R.string.uq_error_internal_error)
                            internalErrorCount++
                        }
                    }
                    HTTP_ENTITY_TOO_LARGE -> status = ErrorStatus.PAYLOAD_ERROR
                    // A timeout only toasts and returns null, so the flow is not ended.
                    HTTP_CLIENT_TIMEOUT -> {
                        if (showError) ToastUtils.showToast(handler.context, R.string.uq_error_network_unavailable)
                    }
                    else -> status = ErrorStatus.UNEXPECTED_ERROR
                }
            } else {
                // Non-API throwables always toast, whatever showError is, and leave the status
                // null.
                ToastUtils.showToast(handler.context, R.string.uq_error_something_wrong)
            }

            // listener must be a BaseActivity, or the cast throws ClassCastException.
            if (status != null)
                (listener as BaseActivity).finishWithError(false, status)

            return status
        }
    }

    /**
     * Unknown messages fall back to the generic string, and both read-document failure codes share
     * one string.
     */
    fun getErrorResId(message: String): Int {
        return when (message) {
            "SESSION_EXPIRED_OR_NOT_FOUND" -> R.string.uq_error_session_expired_or_not_found
            "INVALID_INPUT" -> R.string.uq_error_invalid_input
            "SCAN_DOCUMENT_EXPIRED" -> R.string.uq_error_scan_document_expired
            "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> R.string.uq_error_scan_document_front_back_mismatch
            "READ_DOCUMENT_INVALID_SIGNATURE" -> R.string.uq_error_read_document_invalid
            "READ_DOCUMENT_EXPIRED" -> R.string.uq_error_read_document_expired
            "SCAN_DOCUMENT_EDIT_NOT_ENABLED" -> R.string.uq_error_scan_document_edit_not_enabled
            "SCAN_DOCUMENT_NOT_RECOGNIZED" -> R.string.uq_error_scan_document_not_recognized
            "FACE_LIVENESS_FAILED", "FACE_ZOOM_LIVENESS_FAILED" -> R.string.uq_error_face_liveness_failed
            "FACE_ZOOM_LIVENESS_RETRY" -> R.string.uq_error_face_liveness_retry
            "FACE_NO_MATCH" -> R.string.uq_error_face_no_match
            "READ_DOCUMENT_VALIDATION_FAILED" -> R.string.uq_error_read_document_invalid
            else -> R.string.uq_error_something_wrong
        }
    }
}
