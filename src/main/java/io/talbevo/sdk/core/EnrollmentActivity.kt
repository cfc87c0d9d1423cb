/*
 * Runs one enrollment session as a chain of separate activities: a scan for each document, an
 * optional NFC chip read after each scan, facial recognition, an optional background check, and
 * finally a fetch of the session result, which is returned to the caller. documentList holds the
 * documents still to scan, and they are taken from the front. lastDocument holds the document just
 * scanned so the reading step knows which one to read. sessionTask records the current step so
 * that traces and failure statuses name it. Every step starts through its own launcher, and every
 * result comes back through handleActivityResult, which picks the next step or ends the session
 * through closeSession or finishSession.
 */
package io.talbevo.sdk.core

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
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
import io.talbevo.sdk.core.data.RequestManagerHolder
import io.talbevo.sdk.core.di.DaggerAppComponent
import io.talbevo.sdk.core.di.DiContainer
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.ReaderNotSupportedException
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.network.NetworkClient
import io.talbevo.sdk.core.network.NetworkClient.HttpMethod
import io.talbevo.sdk.core.utils.ConnectivityCallback
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnrollmentActivity : BaseActivity() {

    @Inject
    lateinit var sharedPreference: PreferencesStore

    @Inject
    internal lateinit var infoRepository: AuthorizedRequestDataSource

    @Inject
    internal lateinit var backgroundCheckRepository: RequestManagerHolder

    /**
     * Created only on API 26 and above, which is why onDestroy checks isInitialized before
     * unregistering it.
     */
    private lateinit var connectivityManagerCallback: ConnectivityCallback

    private lateinit var enrollment: SessionData
    /**
     * The documents still waiting to be scanned; proceedToNextStep removes one from the front each
     * time, and the list is saved with the instance state so a recreated activity does not scan
     * finished documents again.
     */
    private lateinit var documentList: ArrayList<Document>

    private lateinit var scannerLauncher: ActivityResultLauncher<Intent>
    private lateinit var readingLauncher: ActivityResultLauncher<Intent>
    private lateinit var faceLauncher: ActivityResultLauncher<Intent>
    private lateinit var backgroundCheckLauncher: ActivityResultLauncher<Intent>

    /**
     * The document most recently sent to scanning; startReading reads this one, and setting it to
     * null marks reading as finished for it, so the next startReading call moves on to
     * proceedToNextStep.
     */
    private var lastDocument: Document? = null
    /**
     * Becomes true once the face step has finished or been skipped; after that, proceedToNextStep
     * goes to the background check or closes the session instead of offering the face step again.
     */
    private var faceDone = false
    /**
     * The map returned by the scanner; startReading checks its "chipAvailable" entry and passes
     * the whole map to the reader activity under "data".
     */
    private var scanData: HashMap<String, Any> = hashMapOf()
    /**
     * The step now in progress; handleActivityResult turns it into a TracePage, SessionStatus
     * reports it, and finishSession uses it to decide whether partial data is fetched.
     */
    private var sessionTask: SessionTask = SessionTask.SCAN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Request codes: 101 scan, 102 reading, 103 face, 104 background check
        scannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // All four launchers are registered here in onCreate because AndroidX requires
            // registration before the activity reaches STARTED; each lambda tags its result with a
            // fixed request code so handleActivityResult can tell the steps apart.
            handleActivityResult(101, it.resultCode, it.data)
        }
        readingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(102, it.resultCode, it.data)
        }
        faceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(103, it.resultCode, it.data)
        }
        backgroundCheckLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(104, it.resultCode, it.data)
        }

        setContentView(R.layout.uq_core_activity_talbevo)

        // The component is created only once and kept in DiContainer, so later activities reuse
        // the same instance.
        applicationContext?.let { appContext ->
            if (DiContainer.component == null) {
                DiContainer.component = DaggerAppComponent(PreferencesModule(), appContext)
            }
            DiContainer.component?.let { component ->
                (component as DaggerAppComponent).run {
                    // Both repositories get their own NetworkClient, each built from the same
                    // preferences store.
                    sharedPreference = providePreferencesStore()

                    infoRepository = AuthorizedRequestDataSource(
                        NetworkClient(context, providePreferencesStore())
                    )

                    backgroundCheckRepository = RequestManagerHolder(
                        NetworkClient(context, providePreferencesStore())
                    )
                }
            }
        }

        // On a fresh start the first step runs now. After recreation the remaining list, the
        // current document and step come back from the saved state, and the pending launcher
        // result continues the flow.
        if (savedInstanceState == null) {
            // On a fresh start, the SessionData must come in the "data" extra; the !! throws if
            // the caller did not pass it.
            enrollment = intent.getParcelableExtra("data")!!
            documentList = enrollment.documents
            // lastDocument is still null here, so startReading falls through to proceedToNextStep,
            // which scans the first document. If there are no documents, it goes straight to the
            // face step or to closing.
            startReading()
        } else {
            enrollment = savedInstanceState.getParcelable("enrollment")!!
            documentList = savedInstanceState.getParcelableArrayList("documentList")!!
            lastDocument = savedInstanceState.getParcelable("lastDocument")
            // The stored value is a SessionTask written by onSaveInstanceState, so the cast
            // matches what was saved.
            sessionTask = savedInstanceState.getSerializable("sessionTask") as SessionTask
        }

        // This runs on every create, including recreation, and onDestroy overwrites the three
        // session values, so they are only present while this activity is alive.
        sharedPreference.apply {
            saveString(KEY_NONCE, enrollment.nonce)
            saveString(KEY_SESSION_ID, enrollment.sessionId)
            saveString(KEY_USER_IDENTIFIER, enrollment.userIdentifier)
            // Stored as true when the device has an NFC adapter at all; whether NFC is switched on
            // is not checked here.
            saveBoolean(KEY_DEVICE_NFC_AVAILABLE, NfcAdapter.getDefaultAdapter(applicationContext) != null)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManagerCallback = ConnectivityCallback(this)
            // network tracker is included only if SDK version>=26
            SdkUtils.registerNetworkCallback(
                this,
                connectivityManagerCallback
            )
        }
    }

    override fun onDestroy() {
        // Runs on every destroy, including a configuration change; the onCreate of the recreated
        // activity writes the values again.
        sharedPreference.saveString(KEY_NONCE, "")
        sharedPreference.saveString(KEY_SESSION_ID, "")
        sharedPreference.saveString(KEY_USER_IDENTIFIER, "")
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Guards the case where onCreate did not reach the callback registration.
            if (::connectivityManagerCallback.isInitialized) {
                SdkUtils.unregisterNetworkCallback(this, connectivityManagerCallback)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys must match the ones read in onCreate's else branch; faceDone and scanData are
        // not part of the saved state.
        outState.putParcelable("enrollment", enrollment)
        outState.putParcelableArrayList("documentList", documentList)
        outState.putParcelable("lastDocument", lastDocument)
        outState.putSerializable("sessionTask", sessionTask)
    }

    /**
     * Sets lastDocument to the document being scanned so that the reading step after a successful
     * scan works on that same document. skipHelp is true only for the rescan that follows a chip
     * mismatch.
     */
    private fun startScanning(document: Document, skipHelp: Boolean) {
        sessionTask = SessionTask.SCAN
        lastDocument = document
        val parameters = Bundle().apply {
            putParcelable(KEY_DOCUMENT, document)
            putString(KEY_TOKEN, enrollment.authorizationToken)
            // Secure window is enabled unless the host disabled it; the same rule is
            // used for every step.
            putBoolean(KEY_SECURE_WINDOW_ENABLED, !enrollment.secureWindowDisabled)
            putBoolean(KEY_SKIP_HELP, skipHelp)
        }
        val intent = Intent().apply {
            // The action is built from the host's package name, so the scanner activity has to be
            // declared in the host app with an intent filter for exactly this action.
            action = "${applicationContext.packageName}.io.talbevo.sdk.scanner"
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtras(parameters)
        }
        scannerLauncher.launch(intent)
    }

    /**
     * Used both when the face step completes and when it is skipped; setting faceDone first makes
     * proceedToNextStep take the background-check branch.
     */
    private fun completeFacialRecognition() {
        faceDone = true
        proceedToNextStep()
    }

    /**
     * The steps go in this order: documents, then face, then background check, then close. For
     * example, with two documents and face configured: scan A, read A, scan B, read B, face, and
     * then the background check or close.
     */
    private fun proceedToNextStep() {
        if (documentList.size > 0) {
            startScanning(
                documentList.removeAt(0),
                false
            )
        } else if (!faceDone) {
            // A session with no facialRecognition configuration treats the face step as done.
            if (enrollment.facialRecognition != null) {
                sessionTask = SessionTask.FACE
                val parameters = Bundle().apply {
                    putString(KEY_TOKEN, enrollment.authorizationToken)
                    putBoolean(KEY_SECURE_WINDOW_ENABLED, !enrollment.secureWindowDisabled)
                    putParcelable(KEY_FACIAL_RECOGNITION, enrollment.facialRecognition)
                }
                val intent = Intent().apply {
                    action = "${applicationContext.packageName}.io.talbevo.sdk.face"
                    putExtras(parameters)
                }
                // If no activity handles the face action, the step is skipped rather than failed.
                if (intent.resolveActivity(packageManager) != null) {
                    faceLauncher.launch(intent)
                } else {
                    completeFacialRecognition()
                }
            } else {
                completeFacialRecognition()
            }
        } else {
            // The background check runs only if its activity is installed. With skipView the
            // request is sent from here in closeSession, and no activity is launched.
            if (enrollment.backgroundCheck != null) {
                Intent().apply {
                    action = "${applicationContext.packageName}.io.talbevo.sdk.background.check"
                }.let { actionIntent ->
                    if (actionIntent.resolveActivity(packageManager) != null) {
                        // sessionTask is set before closeSession so that an error during the PUT
                        // is reported against BACKGROUND_CHECK.
                        sessionTask = SessionTask.BACKGROUND_CHECK
                        if (enrollment.backgroundCheck!!.skipView) {
                            // Perform bgCheck call from sdk
                            closeSession(true)
                        } else {
                            val parameters = Bundle().apply {
                                putString(KEY_TOKEN, enrollment.authorizationToken)
                                putBoolean(KEY_SECURE_WINDOW_ENABLED, !enrollment.secureWindowDisabled)
                                putParcelable(KEY_BACKGROUND_CHECK, enrollment.backgroundCheck)
                            }
                            actionIntent
                                .apply { putExtras(parameters) }
                                .let { backgroundCheckLauncher.launch(it) }
                        }
                        // Leaves the let block so that closeSession(false) below does not also run
                        // after a launch or a closeSession(true).
                        return@let
                    }
                    // Reached only when the background check activity is not installed; the
                    // session closes without the PUT.
                    closeSession(false)
                }
            } else {
                closeSession(false)
            }
        }
    }

    /**
     * Runs after every scan result and uses recursion to move on. Clearing lastDocument and
     * calling itself lands in the null branch at the end, which calls proceedToNextStep.
     */
    private fun startReading() {
        lastDocument?.let { document ->
            if (document.readingConfiguration != null &&
                NfcAdapter.getDefaultAdapter(applicationContext) != null
            ) {
                sessionTask = SessionTask.READING
                // Only an explicit false counts as no chip; a missing key or true goes on to
                // launch the reader.
                if (scanData.containsKey("chipAvailable") &&
                    scanData["chipAvailable"] == false
                ) {
                    // No chip available on the scanned document while reading is required
                    if (document.readingConfiguration?.readChip == true) {
                        // A required read on a document without a chip ends the session. Because
                        // sessionTask is READING here, finishSession may fetch partial data when
                        // the host asked for incomplete sessions.
                        TraceDispatcher.sharedInstance.trace(
                            Trace(
                                sessionId = enrollment.sessionId,
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.FINISH,
                                status = TraceStatus.FAILURE,
                                page = TracePage.READ,
                                statusCode = TraceStatusCode.READ_NFC_DOCUMENT_NOT_SUPPORTED,
                                statusMessage = getString(ErrorStatus.READING_NOT_SUPPORTED.messageResId),
                                documentType = document.documentType
                            )
                        )
                        finishSession(
                            SessionStatus(
                                SessionStatusCode.SESSION_INVALIDATED_READING_NOT_SUPPORTED,
                                sessionTask
                            ).apply {
                                sessionStatusCode.message =
                                    getString(ErrorStatus.READING_NOT_SUPPORTED.messageResId)
                            }
                        )
                        return
                    } else {
                        // No chip available and reading is optional, trace and continue
                        TraceDispatcher.sharedInstance.trace(
                            Trace(
                                sessionId = enrollment.sessionId,
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.SKIP,
                                status = TraceStatus.SUCCESS,
                                page = TracePage.READ,
                                statusCode = TraceStatusCode.READ_NFC_DOCUMENT_NOT_SUPPORTED,
                                documentType = document.documentType
                            )
                        )
                        // When reading is optional, the document is dropped and the recursive call
                        // moves to the next step.
                        lastDocument = null
                        startReading()
                        return
                    }
                }
                val reader = document.run {
                    // Each supported document type maps to an action suffix. Any other type throws
                    // ReaderNotSupportedException, and nothing in this class catches it.
                    when (documentType) {
                        DocumentType.PASSPORT -> ".io.talbevo.sdk.reader.passport"
                        DocumentType.UAE_ID -> ".io.talbevo.sdk.reader.uae.id"
                        DocumentType.OMN_ID -> ".io.talbevo.sdk.reader.oman.id"
                        DocumentType.NLD_DL -> ".io.talbevo.sdk.reader.nld.dl"
                        DocumentType.BHR_ID -> ".io.talbevo.sdk.reader.bhr.id"
                        else -> throw ReaderNotSupportedException(getString(R.string.uq_error_reader_unavailable))
                    }
                }
                val intent = Intent().apply {
                    // For example, package "com.example.app" with a passport gives the action
                    // "com.example.app.io.talbevo.sdk.reader.passport".
                    action = "$packageName$reader"
                    val parameters = Bundle().apply {
                        putParcelable(KEY_DOCUMENT, document)
                        putSerializable("data", scanData)
                        putString(KEY_TOKEN, enrollment.authorizationToken)
                        putBoolean(KEY_SECURE_WINDOW_ENABLED, !enrollment.secureWindowDisabled)
                    }
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtras(parameters)
                }
                // If no reader for this document type is installed, reading is skipped, the same
                // as an optional read.
                if (intent.resolveActivity(packageManager) != null) {
                    readingLauncher.launch(intent)
                } else {
                    lastDocument = null
                    startReading()
                }
            } else {
                // This branch is reached when the document has no reading configuration or the
                // device has no NFC adapter; only the second case, with reading configured, is
                // traced as READ_NFC_UNAVAILABLE.
                if (document.readingConfiguration != null &&
                    NfcAdapter.getDefaultAdapter(applicationContext) == null
                ) {
                    TraceDispatcher.sharedInstance.trace(
                        Trace(
                            sessionId = enrollment.sessionId,
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.SKIP,
                            status = TraceStatus.SUCCESS,
                            page = TracePage.READ,
                            statusCode = TraceStatusCode.READ_NFC_UNAVAILABLE
                        )
                    )
                }
                lastDocument = null
                proceedToNextStep()
            }
        } ?: run {
            proceedToNextStep()
        }
    }

    /**
     * Shows a progress dialog, then on an IO coroutine optionally sends the background check PUT
     * and fetches "api/v1/info". If the fetch succeeds, it returns RESULT_OK with that data; if
     * anything throws, it returns RESULT_CANCELED with UNEXPECTED_ERROR for the current
     * sessionTask.
     */
    private fun closeSession(includeBackgroundCheck: Boolean) {
        supportFragmentManager.let { fragmentManager ->
            val message = getString(R.string.uq_fetching_result)
            fragmentManager
                .beginTransaction()
                .also { transaction ->
                    val dialog = fragmentManager.findFragmentByTag("dialog")
                    // If a dialog tagged "dialog" already exists, only its message is updated and
                    // it is shown again; otherwise a new CustomProgressDialog is added in the
                    // transaction.
                    if (dialog != null) {
                        dialog.view?.findViewById<TextView>(R.id.tvMessage)?.text = message
                        (dialog as DialogFragment).show(fragmentManager, "dialog")
                    } else {
                        transaction.addToBackStack(null)
                        CustomProgressDialog().apply {
                            arguments = Bundle().apply { putString("title", message) }
                            // The dialog cannot be dismissed, so the user cannot cancel it while
                            // the result is being fetched.
                            isCancelable = false
                            setStyle(
                                DialogFragment.STYLE_NO_TITLE,
                                R.style.Theme_AppCompat_Light
                            )
                        }.let {
                            transaction.add(it, it.tag)
                            CustomProgressDialog.current = it
                        }
                    }
                }
                .commit()
        }

        // Network calls run on Dispatchers.IO, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (includeBackgroundCheck) {
                    // The endpoint depends on the check type, and enableMonitoring is sent as the
                    // query value of the same name, e.g. "api/v1/bc/rdc?enableMonitoring=true".
                    backgroundCheckRepository.networkRequestManager.request(
                        with(enrollment.backgroundCheck!!) {
                            // Every check type other than RDC goes to the dowjones path.
                            val endpoint = if (backgroundCheckType == BackgroundCheckType.RDC) {
                                "/rdc?enableMonitoring="
                            } else {
                                "/dowjones?enableMonitoring="
                            }
                            "api/v1/bc${endpoint}$enableMonitoring"
                        },
                        HttpMethod.PUT,
                        mapOf(
                            "Authorization" to enrollment.authorizationToken
                        ),
                        null,
                        Unit::class.java
                    )
                }
                // The info fetch runs only if the PUT returned without throwing; if the PUT
                // throws, control goes straight to the catch, and the caller gets a cancelled
                // result.
                val data = infoRepository.fetchWithToken("api/v1/info", enrollment.authorizationToken)
                Intent().let { intent ->
                    intent.putExtra("data", data)
                    setResult(RESULT_OK, intent)
                    finish()
                }
                // The success trace is sent only after the fetch has returned and the result has
                // been set.
                TraceDispatcher.sharedInstance.trace(
                    Trace(
                        sessionId = enrollment.sessionId,
                        category = TraceCategory.ENROLLMENT,
                        event = TraceEvent.FINISH,
                        status = TraceStatus.SUCCESS
                    )
                )
            } catch (ex: Exception) {
                Logger.error(javaClass.name, ex)
                Intent().also { intent ->
                    intent.putExtra(
                        KEY_SESSION_STATUS,
                        SessionStatus(
                            SessionStatusCode.UNEXPECTED_ERROR,
                            sessionTask
                        ).apply {
                            // The exception message is put into the status sent back to the
                            // caller.
                            sessionStatusCode.message = "Error closing session: ${ex.message}"
                        }
                    )
                    setResult(RESULT_CANCELED, intent)
                    finish()
                }
            }
        }
    }

    /**
     * When the host asked for the data of incomplete sessions and the failure came after scanning,
     * the partial result is fetched before finishing, so the caller gets the data with the failure
     * status.
     */
    private fun finishSession(sessionStatus: SessionStatus) {
        // Failures during the scan step always finish at once; a fetch happens only for later
        // steps, and only when returnIncompleteSession is set.
        if (enrollment.returnIncompleteSession &&
            sessionStatus.sessionTask != SessionTask.SCAN
        ) {
            supportFragmentManager.let { fragmentManager ->
                val message = getString(R.string.uq_fetching_result)
                fragmentManager
                    .beginTransaction()
                    .also { transaction ->
                        val dialog = fragmentManager.findFragmentByTag("dialog")
                        if (dialog != null) {
                            dialog.view?.findViewById<TextView>(R.id.tvMessage)?.text = message
                            (dialog as DialogFragment).show(fragmentManager, "dialog")
                        } else {
                            transaction.addToBackStack(null)
                            CustomProgressDialog().apply {
                                arguments = Bundle().apply { putString("title", message) }
                                isCancelable = false
                                setStyle(
                                    DialogFragment.STYLE_NO_TITLE,
                                    R.style.Theme_AppCompat_Light
                                )
                            }.let {
                                transaction.add(it, it.tag)
                                CustomProgressDialog.current = it
                            }
                        }
                    }
                    .commit()

                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // This path differs from the "api/v1/info" used by closeSession. If the
                        // fetch fails, the error is only logged and the status is returned without
                        // data.
                        val data = infoRepository.fetchWithToken("api/v1/infop", enrollment.authorizationToken)
                        sessionStatus.data = data
                    } catch (ex: Exception) {
                        Logger.error(javaClass.name, ex)
                    }

                    Intent().let { intent ->
                        intent.putExtra(KEY_SESSION_STATUS, sessionStatus)
                        // The result is cancelled even when partial data was fetched, so the
                        // caller tells failure from success by the result code, not by whether
                        // data is present.
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }
                }
            }
        } else {
            // Without that fetch, the activity finishes at once with a cancelled result.
            Intent().also { intent ->
                intent.putExtra(KEY_SESSION_STATUS, sessionStatus)
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }
    }

    /**
     * Handles the result of every launched step: it picks the trace fields, starts the next step
     * or ends the session, and then sends one trace for the result.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val traceStatus: TraceStatus
        var traceEvent: TraceEvent = TraceEvent.FINISH
        var traceStatusCode: TraceStatusCode? = null
        var traceMessage: String? = null
        val traceDocumentType: DocumentType?

        val tracePage: TracePage = when (sessionTask) {
            SessionTask.SCAN -> {
                TracePage.SCAN
            }
            SessionTask.READING -> {
                TracePage.READ
            }
            SessionTask.FACE -> {
                TracePage.FACE
            }
            SessionTask.BACKGROUND_CHECK -> {
                TracePage.BACKGROUND_CHECK
            }
        }

        // RESULT_FIRST_USER is returned when a step was skipped
        when {
            // Any cancellation ends the session, whatever the request code. A null data intent is
            // treated as the user cancelling.
            resultCode == RESULT_CANCELED -> {
                val sessionStatus: SessionStatus
                traceMessage =
                    if (data == null) {
                        traceStatusCode = TraceStatusCode.USER_CANCEL
                        sessionStatus = SessionStatus(SessionStatusCode.USER_CANCEL, sessionTask).apply {
                            sessionStatusCode.message = getString(ErrorStatus.USER_CANCELLED.messageResId)
                        }
                        getString(
                            ErrorStatus.USER_CANCELLED
                                .messageResId
                        )
                    } else {
                        // A cancelled result with data must carry an ErrorStatus under
                        // "key_error"; a missing extra fails the cast and throws here.
                        val errorResponseCode = data.getSerializableExtra(KEY_ERROR) as ErrorStatus

                        val code: SessionStatusCode
                        // Maps the step's ErrorStatus to matching trace and session codes; any
                        // status not listed becomes UNEXPECTED_ERROR, while its own message is
                        // still used.
                        when (errorResponseCode) {
                            ErrorStatus.USER_CANCELLED -> {
                                traceStatusCode = TraceStatusCode.USER_CANCEL
                                code = SessionStatusCode.USER_CANCEL
                            }
                            ErrorStatus.INVALID_SESSION -> {
                                traceStatusCode = TraceStatusCode.SESSION_EXPIRED
                                code = SessionStatusCode.SESSION_EXPIRED
                            }
                            ErrorStatus.FACE_RECOGNITION_FAILED -> {
                                traceStatusCode = TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                                code = SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                            }
                            ErrorStatus.CHIP_VALIDATION_FAILED -> {
                                traceStatusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED
                                code = SessionStatusCode.SESSION_INVALIDATED_CHIP_VALIDATION_FAILED
                            }
                            ErrorStatus.READING_INVALID_DOCUMENT -> {
                                traceStatusCode = TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                                code = SessionStatusCode.SESSION_INVALIDATED_READING_INVALID_DOCUMENT
                            }
                            else -> {
                                traceStatusCode = TraceStatusCode.UNEXPECTED_ERROR
                                code = SessionStatusCode.UNEXPECTED_ERROR
                            }
                        }

                        sessionStatus = SessionStatus(code, sessionTask).apply {
                            sessionStatusCode.message = getString(errorResponseCode.messageResId)
                        }
                        getString(errorResponseCode.messageResId)
                    }
                // The session is finished before the trace is sent; the trace call at the end
                // still runs, because finish() does not return early.
                finishSession(sessionStatus)
                traceStatus = TraceStatus.FAILURE
                traceDocumentType = lastDocument?.documentType
            }
            // A successful scan replaces scanData only when data came back; with null data, the
            // previous map is kept.
            resultCode == RESULT_OK && requestCode == 101 -> {
                if (data != null) {
                    @Suppress("UNCHECKED_CAST")
                    scanData = data.getSerializableExtra("data") as HashMap<String, Any>
                }
                traceStatus = TraceStatus.SUCCESS
                traceEvent = TraceEvent.COMPLETE
                traceDocumentType = lastDocument?.documentType
                // Reads lastDocument, which startScanning set to the document just scanned.
                startReading()
            }
            // RESULT_FIRST_USER from a reading step that returned data means the chip did not match
            // the scan: the same document is scanned again with help skipped, and it stays in
            // lastDocument so reading follows the new scan.
            resultCode == RESULT_FIRST_USER && requestCode == 102 && data != null -> {
                // The rescan keeps lastDocument set, so the next scan result leads back into
                // reading this document.
                lastDocument?.let {
                    startScanning(
                        it,
                        true
                    )
                }
                traceStatus = TraceStatus.FAILURE
                traceEvent = TraceEvent.COMPLETE
                traceStatusCode = TraceStatusCode.READ_AUTHENTICATION_FAILED
                traceMessage = "Scanned data not match with the NFC chip"
                traceDocumentType = lastDocument?.documentType
            }
            // Any other reading result, including OK, or RESULT_FIRST_USER with no data (a skipped
            // read), finishes this document; clearing lastDocument makes startReading fall through
            // to the next step.
            requestCode == 102 -> {
                traceStatus = TraceStatus.SUCCESS
                traceEvent = if (resultCode == RESULT_FIRST_USER) {
                    TraceEvent.SKIP
                } else {
                    TraceEvent.COMPLETE
                }
                traceStatusCode = if (resultCode == RESULT_FIRST_USER) {
                    TraceStatusCode.USER_CANCEL
                } else {
                    null
                }
                traceDocumentType = lastDocument?.documentType
                lastDocument = null
                startReading()
            }
            // Any result from the face step other than a cancellation counts as complete.
            requestCode == 103 -> {
                traceStatus = TraceStatus.SUCCESS
                traceEvent = TraceEvent.COMPLETE
                traceDocumentType = lastDocument?.documentType
                completeFacialRecognition()
            }
            // A finished or skipped background check activity leads to closeSession(false), so no
            // PUT is sent from this activity in that case.
            requestCode == 104 -> {
                traceStatus = TraceStatus.SUCCESS
                traceEvent = if (resultCode == RESULT_FIRST_USER) {
                    TraceEvent.SKIP
                } else {
                    TraceEvent.COMPLETE
                }
                traceStatusCode = if (resultCode == RESULT_FIRST_USER) {
                    TraceStatusCode.USER_CANCEL
                } else {
                    null
                }
                traceDocumentType = lastDocument?.documentType
                closeSession(false)
            }
            else -> {
                traceStatus = TraceStatus.SUCCESS
                traceEvent = TraceEvent.COMPLETE
                traceDocumentType = lastDocument?.documentType
            }
        }
        // Exactly one trace is sent per result, using the page of the step that returned it.
        TraceDispatcher.sharedInstance.trace(
            Trace(
                sessionId = enrollment.sessionId,
                category = TraceCategory.ENROLLMENT,
                event = traceEvent,
                status = traceStatus,
                page = tracePage,
                statusCode = traceStatusCode,
                statusMessage = traceMessage,
                documentType = traceDocumentType
            )
        )
    }
}
