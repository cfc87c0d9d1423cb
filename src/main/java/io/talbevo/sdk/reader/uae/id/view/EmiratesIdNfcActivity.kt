/*
 * Reads a UAE identity card over NFC, uploads its raw chip files, and drives a reading, success or
 * error screen with a five-bar progress indicator. Each discovered tag arrives through
 * onNewIntent, which resets the UI and starts a coroutine on the IO dispatcher. readNfc opens the
 * card, authenticates or cross-checks against the BAC fields from the launch intent, reads eight
 * files in a fixed order and hands them to postUaeIdData. The shared step counter rises after each
 * file and once after upload. On the UI thread it is mapped to bars. Card failures go to
 * onReadError, while upload failures are handled inside postUaeIdData.
 */
package io.talbevo.sdk.reader.uae.id.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope

import io.talbevo.sdk.R
import io.talbevo.sdk.core.KEY_SESSION_ID
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.ResultListener
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.reader.uae.id.UaeIdData
import io.talbevo.sdk.reader.uae.id.di.UaeIdComponentHolder
import io.talbevo.sdk.reader.uae.id.domain.interactors.ReadUaeIdInteractor
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupA
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupB
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupC
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupD
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupE
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupF
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupG
import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupH
import io.talbevo.sdk.smartcard.reader.uae.IdService

import java.io.IOException

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816

import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException

import pl.droidsonroids.gif.GifDrawable

/**
 * Every view access unwraps binding with !!, so a null binding throws; document, currentDialog,
 * getToken and finishWithError are used as inherited from BaseNfcActivity.
 */
internal class EmiratesIdNfcActivity : BaseNfcActivity() {

    /**
     * Invoked like a function with a Params object in postUaeIdData; postUaeIdData waits for it to
     * return before reporting success.
     */
    @Inject
    lateinit var postNfcEmiratesId: ReadUaeIdInteractor

    /**
     * Receives the token, the full stack trace and a fixed message for card-side failures whose
     * root cause is neither an IOException nor a TagLostException.
     */
    @Inject
    lateinit var errorLogger: ResultListener

    /**
     * Read only for the session id attached to each trace; a missing id is sent as an empty
     * string.
     */
    @Inject
    lateinit var sharedPreferences: PreferencesStore

    /**
     * The bar images in bar1 to bar5 order; setProgressBar indexes into it, and resetProgressBars
     * turns every one gray.
     */
    lateinit var progressBar: Array<ImageView>

    /**
     * Reset to zero at the start of each read. It is incremented after each of the eight card
     * files on the IO thread and once more on the main thread after a successful upload, so a full
     * read reaches 9.
     */
    private var step = INITIAL_STEP

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so sharedPreferences is already set when the view
        // trace below reads the session id.
        UaeIdComponentHolder.init(applicationContext)?.inject(this)
        super.onCreate(savedInstanceState)
        TraceDispatcher.sharedInstance.trace(
            Trace(
                sessionId = sharedPreferences.getString(KEY_SESSION_ID) ?: "",
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.VIEW,
                status = TraceStatus.SUCCESS,
                page = TracePage.READ,
                documentType = DocumentType.UAE_ID,
            )
        )
        // Built after super.onCreate because it reads views through binding.
        progressBar = arrayOf(
            binding!!.bar1,
            binding!!.bar2,
            binding!!.bar3,
            binding!!.bar4,
            binding!!.bar5
        )
        setupHelpPage()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Other actions are ignored. For each tag the bars go gray and the reading layout replaces
        // any error layout, so a retry after a failure starts from a clean screen.
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED) {
            resetProgressBars()
            binding!!.layoutReading.visibility = View.VISIBLE
            binding!!.layoutError.visibility = View.GONE
            startNfcRead(intent)
        }
    }

    private fun startNfcRead(intent: Intent) {
        runOnUiThread { showNfcReading() }
        try {
            // Card I/O and upload run on the IO dispatcher in lifecycleScope, so they are
            // cancelled with the activity. The inner catch sends any exception back to the UI
            // thread; the outer catch only covers a failure of launch itself.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    readNfc(intent)
                } catch (e: Exception) {
                    runOnUiThread { onReadError(e) }
                }
            }
        } catch (e: Exception) {
            onReadError(e)
        }
    }

    private suspend fun readNfc(intent: Intent) {
        // This intent parameter is the NFC intent carrying the tag. A missing extras bundle or tag
        // throws here and ends in onReadError as a generic error.
        val extras = intent.extras!!
        val tag: Tag = extras.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
        val techList = tag.techList
        // A tag without IsoDep is dropped without any trace or error, so the reading layout stays
        // on screen until another tag arrives.
        if (IsoDep::class.java.name !in techList) {
            return
        }
        TraceDispatcher.sharedInstance.trace(
            Trace(
                sessionId = sharedPreferences.getString(KEY_SESSION_ID) ?: "",
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.START,
                status = TraceStatus.SUCCESS,
                page = TracePage.READ,
                documentType = DocumentType.UAE_ID,
            )
        )
        step = INITIAL_STEP
        // The BAC credentials come with the intent that started this activity
        val credentials = (this.intent.extras?.getSerializable("data") as? HashMap<*, *>)!!
        val bacKey = BACKey(
            credentials["documentNumber"] as String?,
            credentials["dateOfBirth"] as String?,
            credentials["dateOfExpiry"] as String?
        )
        // use closes the IsoDep connection after the finally below has closed both services; the
        // 10000 ms timeout applies to each transceive.
        return IsoDep.get(tag).use {
            it.timeout = 10000
            val cs = CardService.getInstance(it)
            cs.open()
            val idService = IdService(cs, 256, false, false)
            idService.open()
            try {
                idService.appletAid = IdService.UAE_APPLET_AID
                idService.sendSelectApplet(false)

                // Only V1 cards run BAC. The status-word test passes when every bit of either
                // constant is set in sw; for example, sw 0x6982 matches the second test. Such
                // failures become BACAuthenticationException so that the mismatch dialog is shown.
                // Every other protocol error, including sw -1, is rethrown unchanged.
                if (IdService.AppletVersion.V1 == idService.appletVersion) {
                    try {
                        idService.doBAC(bacKey)
                    } catch (e: CardServiceProtocolException) {
                        if (e.sw != -1 && (e.sw and 0x6985 == 0x6985 || e.sw and 0x6982 == 0x6982)) {
                            throw BACAuthenticationException(e)
                        }
                        throw e
                    }
                }

                // The first four files, read by ids 513, 514, 515 and 517, have no not-found
                // fallback, so any card exception on them ends the read.
                val dg1 = idService.getFileContent(513)
                val dg1File = UaeDataGroupC(dg1)
                // V2 cards skip BAC, so the key is checked against the chip instead: the card
                // number parsed from the first file must equal the documentNumber passed in.
                if (IdService.AppletVersion.V2 == idService.appletVersion &&
                    dg1File.dg1Data.cardNumber != bacKey.documentNumber
                ) {
                    val message = "Document number ${bacKey.documentNumber} doesn't match chip card number " +
                            "${dg1File.dg1Data.cardNumber}"
                    throw BACAuthenticationException(message)
                }
                // A step counts only after its file has been read and parsed, so a throw leaves
                // the bars at the last finished file.
                updateProgress(++step)

                val dg2 = idService.getFileContent(514)
                // The parsed object is discarded. Building it only checks that the bytes parse,
                // and a parse failure aborts the read.
                UaeDataGroupD(dg2)
                updateProgress(++step)

                val dg3 = idService.getFileContent(515)
                val dg3File = UaeDataGroupE(dg3)
                if (IdService.AppletVersion.V2 == idService.appletVersion) {
                    // Both chip dates lose their first two characters before the comparison, so a
                    // value like 19850312 is compared as 850312. A mismatch in either date raises
                    // the mismatch error.
                    val chipDob = dg3File.parsedData.dateOfBirth.substring(2)
                    val chipDoe = dg3File.parsedData.expiryDate.substring(2)
                    if (chipDob != bacKey.dateOfBirth || chipDoe != bacKey.dateOfExpiry) {
                        val message = "Date of birth ${bacKey.dateOfBirth} doesn't match chip date of birth " +
                                "$chipDob or date of expiry ${bacKey.dateOfExpiry} doesn't match chip date " +
                                "of expiry $chipDoe"
                        throw BACAuthenticationException(message)
                    }
                }
                updateProgress(++step)

                val dg5 = idService.getFileContent(517)
                UaeDataGroupF(dg5)
                updateProgress(++step)

                // Status word 0x6A82 (file not found) leaves an optional file empty
                val dg6 = try {
                    // UaeDataGroupG only parses the bytes as a check, and a parse failure aborts the
                    // whole read. The raw bytes are what gets uploaded, and a missing file is
                    // uploaded as an empty array.
                    idService.getFileContent(IdService.EF_DG6)
                        .also { UaeDataGroupG(it) }
                } catch (e: CardServiceException) {
                    // Only the not-found status word gives an empty array; the short constant is
                    // widened to int to match sw, and any other status word is rethrown.
                    if (e.sw == ISO7816.SW_FILE_NOT_FOUND.toInt())
                        byteArrayOf()
                    else throw e
                }
                updateProgress(++step)

                // Same optional-file handling as the file above, with UaeDataGroupH as the parse
                // check.
                val dg7 = try {
                    idService.getFileContent(IdService.EF_DG7)
                        .also { UaeDataGroupH(it) }
                } catch (e: CardServiceException) {
                    if (e.sw == ISO7816.SW_FILE_NOT_FOUND.toInt())
                        byteArrayOf()
                    else throw e
                }
                updateProgress(++step)

                // On V1 cards the last two files are read from a second applet, which must be
                // selected first. V2 cards read them from the applet that is already selected.
                if (IdService.AppletVersion.V1 == idService.appletVersion) {
                    idService.appletAid = IdService.UAE_APPLET_AID_EXT
                    idService.sendSelectApplet(false)
                }

                val app2DG2 = try {
                    idService.getFileContent(IdService.EF_APP1_DG2)
                        .also { UaeDataGroupA(it) }
                } catch (e: CardServiceException) {
                    if (e.sw == ISO7816.SW_FILE_NOT_FOUND.toInt())
                        byteArrayOf()
                    else throw e
                }

                updateProgress(++step)
                val app2DG3 = try {
                    idService.getFileContent(IdService.EF_APP1_DG3)
                        .also { UaeDataGroupB(it) }
                } catch (e: CardServiceException) {
                    if (e.sw == ISO7816.SW_FILE_NOT_FOUND.toInt())
                        byteArrayOf()
                    else throw e
                }
                updateProgress(++step)
                // The upload runs inside the try, so the card services stay open until it returns
                // and are closed in finally whether it succeeds or throws.
                postUaeIdData(
                    uaeIdData = UaeIdData(
                        dg1File = dg1,
                        dg2File = dg2,
                        dg3File = dg3,
                        dg5File = dg5,
                        dg6File = dg6,
                        dg7File = dg7,
                        app2DG2File = app2DG2,
                        app2DG3File = app2DG3,
                    )
                )
            } finally {
                // Close failures are swallowed, so they cannot replace an exception from the read
                // or turn a finished read into an error.
                try {
                    idService.close()
                    cs.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Uploads the eight raw files as multipart parts and handles its own failures. Its exceptions
     * are caught here, so they never reach onReadError or show the mismatch dialog.
     */
    private suspend fun postUaeIdData(uaeIdData: UaeIdData) {
        try {
            // Each part uses one string as both its name and filename. The mapping is: dg1 to
            // idnCn, dg5 to modifiableData, dg3 to nonModifiableData, and the second-applet files
            // to homeAddress and workAddress. Then dg2 goes to photography, dg6 to rootCertificate
            // and dg7 to signatureImage. Optional files that were not found are sent as empty
            // parts.
            postNfcEmiratesId(
                ReadUaeIdInteractor.Params(
                    token = getToken(),
                    idnCn = MultipartFile("idnCn", "idnCn", uaeIdData.dg1File, "*/*"),
                    modifiableData = MultipartFile(
                        "modifiableData",
                        "modifiableData",
                        uaeIdData.dg5File,
                        "*/*"
                    ),
                    nonModifiableData = MultipartFile(
                        "nonModifiableData",
                        "nonModifiableData",
                        uaeIdData.dg3File,
                        "*/*"
                    ),
                    homeAddress = MultipartFile(
                        "homeAddress",
                        "homeAddress",
                        uaeIdData.app2DG2File,
                        "*/*"
                    ),
                    workAddress = MultipartFile(
                        "workAddress",
                        "workAddress",
                        uaeIdData.app2DG3File,
                        "*/*"
                    ),
                    photography = MultipartFile(
                        "photography",
                        "photography",
                        uaeIdData.dg2File,
                        "*/*"
                    ),
                    rootCertificate = MultipartFile(
                        "rootCertificate",
                        "rootCertificate",
                        uaeIdData.dg6File,
                        "*/*"
                    ),
                    signatureImage = MultipartFile(
                        "signatureImage",
                        "signatureImage",
                        uaeIdData.dg7File,
                        "*/*"
                    )
                )
            )
            // Step 9 fills the fifth bar. The success layout follows 400 ms later and
            // onReadSuccess 2500 ms after that, so RESULT_OK is set about 2.9 s after the upload
            // returns.
            withContext(Dispatchers.Main) {
                updateProgress(++step)
                Handler(Looper.getMainLooper()).postDelayed({
                    showSuccessAnimation()
                }, 400)
            }

        } catch (e: Exception) {
            Logger.error(this::class.java.name, e)
            withContext(Dispatchers.Main) {
                // All three layouts are hidden, leaving only what ErrorHandler and the dialogs
                // below show.
                resetProgressBars()
                binding!!.layoutReading.visibility = View.GONE
                binding!!.layoutSuccess.visibility = View.GONE
                binding!!.layoutError.visibility = View.GONE
                val errorHandler = ErrorHandler(applicationContext)
                ErrorHandler.handleError(errorHandler, this@EmiratesIdNfcActivity, e)
                // Only an ApiException produces a failure trace. Both validation codes map to
                // READ_DOCUMENT_VALIDATION_FAILED and everything else to UNEXPECTED_ERROR; a blank
                // errorReason is sent as null.
                if (e is ApiException) {
                    TraceDispatcher.sharedInstance.trace(
                        Trace(
                            sessionId = sharedPreferences.getString(KEY_SESSION_ID) ?: "",
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.COMPLETE,
                            status = TraceStatus.FAILURE,
                            page = TracePage.READ,
                            statusCode = when (e.errorMessage) {
                                "READ_DOCUMENT_INVALID_SIGNATURE" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                                "READ_DOCUMENT_VALIDATION_FAILED" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                                else -> TraceStatusCode.UNEXPECTED_ERROR
                            },
                            statusMessage = e.errorReason.ifBlank { null },
                            documentType = DocumentType.UAE_ID
                        )
                    )
                    // Only these two codes lead to showErrorDialog; other API errors get nothing
                    // beyond ErrorHandler.handleError.
                    when (e.errorMessage) {
                        "READ_DOCUMENT_INVALID_SIGNATURE",
                        "READ_DOCUMENT_VALIDATION_FAILED" -> {
                            val title = getString(R.string.uq_error_status_reading_invalid_document)
                            val description = getString(R.string.uq_read_document_invalid_message)
                            showErrorDialog(
                                title,
                                description,
                                ErrorStatus.READING_INVALID_DOCUMENT
                            )
                        }
                    }
                }
            }
        }
    }

    private fun showSuccessAnimation() {
        binding!!.layoutReading.visibility = View.GONE
        binding!!.layoutError.visibility = View.GONE
        binding!!.layoutSuccess.visibility = View.VISIBLE
        val logo = binding!!.successLogo
        // The cast assumes the success logo's drawable is a GifDrawable and throws otherwise.
        val gifDrawable = logo.drawable as GifDrawable
        gifDrawable.start()
        Handler(Looper.getMainLooper()).postDelayed({
            onReadSuccess()
        }, 2500)
    }

    private fun onReadSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setupHelpPage() {
        val titleView = binding!!.layoutHelp.titleText
        titleView.text = getString(R.string.uq_read_uae_id_help_page_title)
        titleView.isAllCaps = true
        val descriptionView = binding!!.layoutHelp.descriptionText
        // The string resource marks line breaks with a literal /n, which becomes <br> before the
        // HTML is parsed.
        val descriptionText = getString(R.string.uq_read_uae_id_help_page_description).replace("/n", "<br>")
        descriptionView.text = HtmlCompat.fromHtml(descriptionText, HtmlCompat.FROM_HTML_MODE_COMPACT)
        descriptionView.gravity = Gravity.CENTER_HORIZONTAL
        val gif = binding!!.layoutHelp.gifImage
        gif.setImageResource(R.raw.uq_animation_read_id_nfc)
        gif.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the resize runs once, after layout has
                // given the image a width. Height becomes 1.25 times width; for example, 320 px
                // wide gives 400 px tall.
                gif.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val params =
                    gif.layoutParams as RelativeLayout.LayoutParams
                params.height = (gif.width * 1.25).toInt()
                gif.layoutParams = params
            }
        })
        val btnSkip = findViewById<TextView>(R.id.btnRight)
        btnSkip.text = getString(R.string.uq_read_uae_id_skip_nfc)
        btnSkip.setOnClickListener { onSkipClick(it) }
        // When the reading configuration requires the chip or the document, the skip button is
        // hidden. This matches showErrorDialog, which finishes with an error instead of offering a
        // skip in that case.
        if (document.readingConfiguration?.readChip == true ||
                    document.readingConfiguration?.readDocument == true
        ) {
            btnSkip.visibility = View.GONE
        }
    }

    private fun onSkipClick(view: View) {
        // RESULT_FIRST_USER means the NFC step was skipped. The skip dialog and the mismatch dialog
        // return the same code.
        setResult(RESULT_FIRST_USER)
        finish()
    }

    private fun updateProgress(step: Int) {
        // Called from the IO coroutine, so the bar change is posted to the UI thread. step arrives
        // by value, so a later increment does not change which bar is filled.
        runOnUiThread { setProgressBar(step) }
    }

    // Every two reading steps fill one bar
    private fun setProgressBar(i: Int) {
        // Step i fills bar ceil(i/2): steps 1 and 2 fill the first bar, step 8 the fourth, and
        // step 9 the fifth. Only that one bar is set per call, and earlier bars stay green from
        // earlier calls. The clamp keeps larger steps on the last bar, and callers pass at least 1
        // because step is incremented first.
        val filledBars = Math.ceil(i / 2.0).toInt()
        val count = if (filledBars > progressBar.size) progressBar.size else filledBars
        progressBar[count - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    private fun showNfcReading() {
        binding!!.layoutError.visibility = View.GONE
        binding!!.layoutReading.visibility = View.VISIBLE
        binding!!.layoutSuccess.visibility = View.GONE
    }

    private fun onReadError(e: Throwable) {
        binding!!.layoutReading.visibility = View.GONE
        Logger.error("EmiratesIdNfcActivity", e)
        var cause = e
        // Walks to the deepest cause and stops if a cause points to itself, so a disconnect
        // wrapped in other exceptions is still recognised. Such a disconnect is traced as
        // READ_DOCUMENT_DISCONNECTED and is not sent to errorLogger.
        while (cause.cause != null && cause.cause != cause) {
            cause = cause.cause!!
        }
        if (cause is IOException || cause is TagLostException) {
            TraceDispatcher.sharedInstance.trace(
                Trace(
                    sessionId = sharedPreferences.getString(KEY_SESSION_ID) ?: "",
                    category = TraceCategory.ENROLLMENT,
                    event = TraceEvent.COMPLETE,
                    status = TraceStatus.FAILURE,
                    page = TracePage.READ,
                    statusCode = TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                    documentType = DocumentType.UAE_ID
                )
            )
        } else {
            errorLogger.onResult(
                token = getToken(),
                stackTrace = Log.getStackTraceString(e),
                message = "UAE ID reader: error while fetching nfc data"
            )
        }
        // The dialog choice looks at the thrown exception itself, not its root cause, so only a
        // BACAuthenticationException thrown directly shows the mismatch dialog.
        if (e is BACAuthenticationException) {
            runOnUiThread { showDataMismatchDialog() }
        } else {
            runOnUiThread { showErrorScreen() }
        }
    }

    private fun showErrorScreen() {
        binding!!.layoutError.visibility = View.VISIBLE
        binding!!.layoutReading.visibility = View.GONE
        binding!!.layoutSuccess.visibility = View.GONE
        // The error layout hides itself after 3000 ms and the reading layout stays gone, so no
        // status layout is visible until the next tag arrives.
        Handler(Looper.getMainLooper()).postDelayed({
            hideStatusView()
        }, 3000)
    }

    private fun hideStatusView() {
        binding!!.layoutError.visibility = View.GONE
    }

    override fun onBackPressed() {
        // While a dialog is showing, back is passed to the base behaviour. Otherwise a
        // non-cancelable quit confirmation is shown and stored in currentDialog, so a second back
        // press while it is open also reaches super.
        if (currentDialog != null && currentDialog?.isShowing == true) {
            super.onBackPressed()
        } else {
            currentDialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { dialogInterface, i ->
                    onExitConfirmed(
                        dialogInterface,
                        i
                    )
                }
                .setNegativeButton(R.string.uq_no) { dialogInterface, i ->
                    onExitCancelled(
                        dialogInterface,
                        i
                    )
                }
                .show()
        }
    }

    private fun onExitCancelled(dialogInterface: DialogInterface, which: Int) {
        currentDialog = null
        dialogInterface.dismiss()
    }

    private fun onExitConfirmed(dialogInterface: DialogInterface, which: Int) {
        currentDialog = null
        // Quitting from the confirmation finishes with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun showErrorDialog(
        title: String,
        description: String,
        errorResponseCode: ErrorStatus
    ) {
        // When the chip or document is required, no dialog is shown and the activity finishes
        // through finishWithError with the given status; otherwise the user may skip or cancel.
        if (document.readingConfiguration?.readChip == true ||
            document.readingConfiguration?.readDocument == true
        ) {
            this.finishWithError(false, errorResponseCode)
        } else {
            runOnUiThread { buildErrorDialog(title, description) }
        }
    }

    private fun buildErrorDialog(title: String, description: String) {
        // Uses the shared alert layout with both buttons: continue is relabelled as skip, and
        // cancel is made visible. Back and outside touches cannot dismiss it, and the transparent
        // window background leaves the layout's own background visible. It is stored in
        // currentDialog so back presses and the click handlers can see it.
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.description).text = description
        view.findViewById<Button>(R.id.btnContinue).let {
            it.text = getString(R.string.uq_read_uae_id_skip)
            it.setOnClickListener { onSkipDialogClick(it) }
        }
        view.findViewById<Button>(R.id.btnCancel).let {
            it.text = getString(R.string.uq_cancel)
            it.visibility = View.VISIBLE
            it.setOnClickListener { onCancelClick(it) }
        }

        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        currentDialog = dialog
        dialog.show()
    }

    private fun onCancelClick(view: View) {
        currentDialog?.dismiss()
        currentDialog = null
        // Cancelling reports USER_CANCELLED through finishWithError rather than a plain result
        // code.
        this.finishWithError(false, ErrorStatus.USER_CANCELLED)

    }

    private fun onSkipDialogClick(view: View) {
        currentDialog?.dismiss()
        currentDialog = null
        setResult(RESULT_FIRST_USER)
        finish()
    }

    /**
     * Offers a single OK button that ends the step with RESULT_FIRST_USER; the cancel button is
     * left as the layout defines it.
     */
    private fun showDataMismatchDialog() {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        view.findViewById<TextView>(R.id.title).text =
            getString(R.string.uq_read_uae_id_error_data_mismatch_title)
        view.findViewById<TextView>(R.id.description).text =
            getString(R.string.uq_read_uae_id_error_data_mismatch)

        view.findViewById<Button>(R.id.btnContinue).let {
            it.setOnClickListener { onContinueClick(it) }
            it.text = getString(R.string.uq_ok)
        }

        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        currentDialog = dialog
        dialog.show()
    }

    private fun onContinueClick(view: View) {
        currentDialog?.dismiss()
        currentDialog = null
        // Returns an empty Intent as data, while onSkipDialogClick returns none, so only this path
        // gives callers a non-null data Intent.
        setResult(RESULT_FIRST_USER, Intent())
        finish()
    }

    /**
     * Turns all five bars gray; runs before each new read and after an upload failure.
     */
    private fun resetProgressBars() {
        for (imageView in progressBar) {
            imageView.setImageResource(R.drawable.uq_core_progress_gray)
        }
    }

    companion object {
        private const val INITIAL_STEP = 0
    }
}
