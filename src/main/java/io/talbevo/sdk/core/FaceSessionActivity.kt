/*
 * Runs the face step for a session and turns its outcome into the activity's result. onCreate
 * registers the face launcher and calls startSession, which subclasses override to choose the
 * identifiers. startFace writes these to the preferences store that closeSession later hands to
 * NetworkClient, then starts the face activity. handleFaceResult either fails the session at once
 * or calls closeSession, which fetches data on an IO coroutine before finishing.
 */
package io.talbevo.sdk.core

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import io.talbevo.sdk.R
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.data.AuthorizedRequestDataSource
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.network.NetworkClient
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the face step alone, then closes the session as EnrollmentActivity does: "data" with
 * RESULT_OK, or a SessionStatus with RESULT_CANCELED. Without an installed face activity the step
 * counts as done.
 */
open class FaceSessionActivity : BaseActivity() {

    /**
     * Open so subclasses such as AccountRecoveryActivity file every trace under their own
     * category.
     */
    protected open val traceCategory = TraceCategory.FACE_SESSION

    private lateinit var preferences: PreferencesStore
    private lateinit var faceLauncher: ActivityResultLauncher<Intent>
    /**
     * Empty until startFace runs; each trace carries this value as its session id.
     */
    private var sessionId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        faceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleFaceResult(it.resultCode, it.data)
        }
        setContentView(R.layout.uq_core_activity_talbevo)
        preferences = PreferencesStore(getSharedPreferences("talbevo_preferences", MODE_PRIVATE))
        // On recreation the identifiers are stored again but the face activity is not launched
        // twice; its pending result still arrives through faceLauncher.
        startSession(savedInstanceState == null)
    }

    protected open fun startSession(launch: Boolean) {
        val data: FaceSessionData = intent.getParcelableExtra("data")!!
        startFace(data.nonce, data.sessionId, "", data.facialRecognition, launch)
    }

    override fun onDestroy() {
        // onDestroy also runs when the activity is recreated, and the next onCreate writes the
        // identifiers back through startSession.
        listOf(KEY_NONCE, KEY_SESSION_ID, KEY_USER_IDENTIFIER).forEach { preferences.saveString(it, "") }
        super.onDestroy()
    }

    /**
     * Stores the identifiers that the network headers carry, then launches the face step once.
     */
    protected fun startFace(
        nonce: String, sessionId: String, userIdentifier: String,
        specification: FacialRecognitionSpecification, launch: Boolean
    ) {
        this.sessionId = sessionId
        preferences.saveString(KEY_NONCE, nonce)
        preferences.saveString(KEY_SESSION_ID, sessionId)
        preferences.saveString(KEY_USER_IDENTIFIER, userIdentifier)
        if (!launch) return
        // Built from the host's package name: io.talbevo.example gives
        // "io.talbevo.example.io.talbevo.sdk.face".
        val face = Intent("${applicationContext.packageName}.io.talbevo.sdk.face").apply {
            putExtra(KEY_TOKEN, getToken())
            putExtra(KEY_SECURE_WINDOW_ENABLED, intent.getBooleanExtra(KEY_SECURE_WINDOW_ENABLED, true))
            // The cast selects the Parcelable overload of putExtra.
            putExtra(KEY_FACIAL_RECOGNITION, specification as Parcelable)
        }
        // When nothing answers the action, the session closes without a COMPLETE trace.
        if (face.resolveActivity(packageManager) != null) faceLauncher.launch(face) else closeSession()
    }

    private fun handleFaceResult(resultCode: Int, data: Intent?) {
        // Any code other than RESULT_CANCELED, RESULT_OK included, counts as a completed face
        // step.
        if (resultCode != RESULT_CANCELED) {
            trace(TraceEvent.COMPLETE, TraceStatus.SUCCESS, null)
            closeSession()
            return
        }
        // A cancelled result with no intent or no error extra is read as the user cancelling.
        val error = data?.getSerializableExtra(KEY_ERROR) as ErrorStatus? ?: ErrorStatus.USER_CANCELLED
        // For example, INVALID_SESSION becomes SESSION_EXPIRED for both the caller and the trace;
        // unlisted errors become UNEXPECTED_ERROR.
        val (code, traceCode) = when (error) {
            ErrorStatus.USER_CANCELLED -> SessionStatusCode.USER_CANCEL to TraceStatusCode.USER_CANCEL
            ErrorStatus.INVALID_SESSION -> SessionStatusCode.SESSION_EXPIRED to TraceStatusCode.SESSION_EXPIRED
            ErrorStatus.FACE_RECOGNITION_FAILED -> SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS to
                TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS
            else -> SessionStatusCode.UNEXPECTED_ERROR to TraceStatusCode.UNEXPECTED_ERROR
        }
        trace(TraceEvent.FINISH, TraceStatus.FAILURE, traceCode)
        code.message = getString(error.messageResId)
        setResult(RESULT_CANCELED, Intent().putExtra(KEY_SESSION_STATUS, SessionStatus(code, SessionTask.FACE)))
        finish()
    }

    private fun closeSession() {
        val infoRepository = AuthorizedRequestDataSource(NetworkClient(this, preferences))
        // The fetch runs on Dispatchers.IO inside lifecycleScope, so it is cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val data = infoRepository.fetchWithToken("api/v1/info", getToken())
                setResult(RESULT_OK, Intent().putExtra("data", data))
                trace(TraceEvent.FINISH, TraceStatus.SUCCESS, null)
            } catch (ex: Exception) {
                Logger.error(javaClass.name, ex)
                // Any failure of the fetch ends the session as UNEXPECTED_ERROR at FACE, with
                // "Error closing session: " followed by the exception's message.
                val status = SessionStatus(SessionStatusCode.UNEXPECTED_ERROR, SessionTask.FACE)
                status.sessionStatusCode.message = "Error closing session: ${ex.message}"
                setResult(RESULT_CANCELED, Intent().putExtra(KEY_SESSION_STATUS, status))
            }
            // finish() runs after either branch, closing with whichever result was set.
            finish()
        }
    }

    private fun trace(event: TraceEvent, status: TraceStatus, statusCode: TraceStatusCode?) {
        // Every trace from this class is filed on the FACE page.
        TraceDispatcher.sharedInstance.trace(
            Trace(sessionId, traceCategory, event, status, page = TracePage.FACE, statusCode = statusCode)
        )
    }
}
