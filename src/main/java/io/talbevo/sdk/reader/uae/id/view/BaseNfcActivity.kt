/*
 * Base screen for NFC card reading. It inflates the reader layout and takes the Document the
 * starter passed. While resumed, it routes IsoDep tags to this activity through foreground
 * dispatch. With no NFC adapter it finishes with RESULT_FIRST_USER. With NFC turned off, a dialog
 * offers NFC settings or a skip or quit choice that depends on the document's reading
 * configuration. Because the pending intent targets the running top instance, tags reach
 * subclasses as new intents.
 */
package io.talbevo.sdk.reader.uae.id.view

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageButton

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import io.talbevo.sdk.R
import io.talbevo.sdk.core.KEY_DOCUMENT
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.core.view.help.BaseHelpActivity
import io.talbevo.sdk.databinding.ActivityReaderBinding

internal open class BaseNfcActivity : BaseHelpActivity() {

    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>

    /**
     * Kept so onDestroy can dismiss a showing dialog and not leak its window.
     */
    protected var currentDialog: Dialog? = null

    lateinit var document: Document

    private var _binding: ActivityReaderBinding? = null

    /**
     * Valid only between onCreate and onDestroy; reading it outside that span throws a
     * NullPointerException.
     */
    protected val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration has to happen here in onCreate, because the Activity Result API rejects
        // launchers registered after the activity has started.
        nfcSettingsLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onActivityResult(it) }

        _binding = ActivityReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Throws if the extra is missing, so starters must always supply KEY_DOCUMENT.
        document = intent?.extras?.getParcelable<Document>(KEY_DOCUMENT) as Document

        // The toolbar back button behaves exactly like the system back action.
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this::onBackClick)
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
        currentDialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun onPause() {
        super.onPause()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Foreground dispatch enabled in onResume has to be turned off here before the activity
        // leaves the foreground.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(applicationContext)
        if (nfcAdapter == null) {
            Logger.log("BaseNfcActivity", "nfc is not available")
            // This is the same code the skip choice returns, so callers handle a device without
            // NFC like a skipped read.
            setResult(RESULT_FIRST_USER)
            finish()
        } else {
            if (!nfcAdapter.isEnabled) {
                // Example: readingConfiguration null gives false for both checks, so the dialog
                // offers skip. If readChip or readDocument is true, it offers quit instead.
                var isSkippable = true
                if (document.readingConfiguration?.readChip == true) {
                    isSkippable = false
                } else if (document.readingConfiguration?.readDocument == true) {
                    isSkippable = false
                }

                // Because the dialog can't be cancelled, the user has to choose either settings or
                // the skip or quit button.
                val dialogBuilder = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_read_uae_id_error_nfc_disabled)
                    .setPositiveButton(getString(android.R.string.ok)) { dialog, which ->
                        onNfcSettingsClick(
                            dialog,
                            which
                        )
                    }
                    .setNegativeButton(
                        if (isSkippable) R.string.uq_read_uae_id_skip else R.string.uq_quit
                    ) { dialog, which -> onNegativeDialogClick(isSkippable, dialog, which) }
                    .setCancelable(false)
                // A dialog still showing from an earlier resume is replaced, not stacked.
                currentDialog?.dismiss()
                currentDialog = dialogBuilder.create()
                currentDialog?.show()
            } else {
                val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
                if (adapter != null) {
                    val intent = Intent(applicationContext, this.javaClass)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // FLAG_MUTABLE is needed on Android 12 and later so the system can add the tag
                    // extras to this intent.
                    val pendingIntent: PendingIntent = PendingIntent.getActivity(
                        this, 0, intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // Null intent filters with an IsoDep tech list mean only tags that support
                    // IsoDep are delivered.
                    adapter.enableForegroundDispatch(this, pendingIntent, null, arrayOf(arrayOf(IsoDep::class.java.name)))
                }
            }
        }
    }

    /**
     * The settings result is ignored because onResume runs again on return and checks the NFC
     * state afresh.
     */
    private fun onActivityResult(result: ActivityResult) {
        // nothing to do
    }

    private fun onNfcSettingsClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
    }

    private fun onNegativeDialogClick(isSkippable: Boolean, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Skip finishes with RESULT_FIRST_USER; quit finishes with RESULT_CANCELED.
        if (isSkippable) {
            setResult(RESULT_FIRST_USER)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
