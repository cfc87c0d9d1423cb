/*
 * Lets the user pick a PDF, copy it into the app cache and attach it to a Scan before moving on to
 * the output screen. onViewCreated registers the picker launcher, builds the Scan from the
 * navigation arguments and wires the buttons. If the arguments carry an error, it also shows a
 * blocking dialog and records a failure trace. A picked file goes through handleActivityResult,
 * which checks its size, opens a stream, copies the bytes to a uniquely named cache file and
 * stores that path in scan.frontImage. onContinueClick reads scan.frontImage, so continuing works
 * only after a successful pick.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.R
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.databinding.DetailsBinding
import io.talbevo.sdk.scanner.domain.model.Scan
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

internal class UploadFragment : Fragment() {

    /**
     * Carries the document to upload and an optional error from an earlier attempt.
     */
    val args: UploadFragmentArgs by navArgs()

    private var _binding: DetailsBinding? = null
    /**
     * Throws if used outside the window between onCreateView and onDestroyView, because _binding
     * is null there.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated; frontImage holds the cached PDF path, or null when no file is
     * attached.
     */
    lateinit var scan: Scan

    /**
     * Assigned in onViewCreated and launched by onSelectFileClick.
     */
    private lateinit var pdfLauncher: ActivityResultLauncher<Intent>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without the container, so the returned root is not attached here.
        _binding = DetailsBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the old view hierarchy be released while the fragment itself
        // lives on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every picker result, including a cancelled one, is routed to handleActivityResult.
        pdfLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleActivityResult(it)
            }

        // Both image slots start empty; the picked file's path is filled into frontImage later.
        scan = Scan(args.document, null, null)
        // A document with no type has no description to name, so an empty one is shown.
        binding.subtitleText.text = String.format(getString(R.string.uq_scan_upload_page_title), args.document.documentType?.let { getString(it.description) } ?: "")
        // The logo image acts as the remove button for an attached file.
        binding.secondaryButton.setOnClickListener { onSelectFileClick(it) }
        binding.logoImage.setOnClickListener { onRemoveFileClick(it) }
        binding.headerBinding.backButton.setOnClickListener { onBackClick(it) }
        binding.primaryButton.setOnClickListener { onContinueClick(it) }
        // An error here comes from a failed earlier step; it is shown once when the view is
        // created.
        args.error?.let { error ->
            (error as ApiException).run {
                // Only SCAN_DOCUMENT_EXPIRED gets a resolved title; every other code, for example
                // INVALID_INPUT, gets the generic failure title.
                val stringResource = if (errorMessage == "SCAN_DOCUMENT_EXPIRED")
                    ErrorHandler(requireContext()).getErrorResId(errorMessage) else R.string.uq_scan_error_failed
                val dialogView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
                dialogView.findViewById<TextView>(R.id.title).text = getString(stringResource)
                // Unrecognised and invalid input share one description; codes not listed fall back
                // to ErrorHandler's lookup.
                dialogView.findViewById<TextView>(R.id.description).text = when (errorMessage) {
                    "INVALID_INPUT", "SCAN_DOCUMENT_NOT_RECOGNIZED" ->
                        getString(R.string.uq_scan_error_upload_document_identify)
                    "SCAN_DOCUMENT_EXPIRED" -> getString(R.string.uq_scan_error_expired)
                    else -> getString(ErrorHandler(requireContext()).getErrorResId(errorMessage))
                }
                val dialog = Dialog(requireActivity())
                dialog.setContentView(dialogView)
                // Back presses and outside taps cannot close it, so only the button dismisses it.
                dialog.setCancelable(false)
                // A transparent window background leaves only the inflated layout's own drawing
                // visible.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                val buttonRetry: Button = dialogView.findViewById(R.id.btnContinue)
                buttonRetry.setOnClickListener { dismissDialog(dialog, it) }
                buttonRetry.text = getString(R.string.uq_scan_event_alert_btn)

                dialog.show()

                // Codes other than the three listed, such as INVALID_INPUT, are reported as
                // UNEXPECTED_ERROR.
                TraceDispatcher.sharedInstance.trace(
                    Trace(
                        sessionId = (requireActivity() as ScannerActivity).getSessionId(),
                        category = TraceCategory.ENROLLMENT,
                        event = TraceEvent.COMPLETE,
                        status = TraceStatus.FAILURE,
                        page = TracePage.SCAN,
                        statusCode = when (errorMessage) {
                            "SCAN_DOCUMENT_EXPIRED" -> TraceStatusCode.SCAN_DOCUMENT_EXPIRED
                            "SCAN_DOCUMENT_NOT_RECOGNIZED" -> TraceStatusCode.SCAN_DOCUMENT_NOT_RECOGNIZED
                            "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> TraceStatusCode.SCAN_DOCUMENT_FRONT_BACK_MISMATCH
                            else -> TraceStatusCode.UNEXPECTED_ERROR
                        },
                        documentType = args.document.documentType
                    )
                )
            }
        }
    }

    private fun handleActivityResult(result: ActivityResult) {
        val data = result.data
        val uri = data?.data
        // A cancelled picker or a missing URI leaves the current selection untouched.
        if (result.resultCode == Activity.RESULT_OK && data != null && uri != null) {
            var isValid = true
            val cursor = context?.contentResolver?.query(uri, null, null, null, null, null)
            // Size is 0 when the query fails, returns no row, or lacks a SIZE value, so files of
            // unknown size pass the limit check.
            val size = cursor?.use {
                if (!it.moveToFirst()) {
                    0
                } else {
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex == -1 || it.isNull(sizeIndex)) 0 else it.getInt(sizeIndex)
                }
            } ?: 0
            // Files larger than 5 MB are rejected
            if (size > 5242880) {
                // For example, a 6,000,000 byte file stops here and the toast is shown instead of
                // copying.
                isValid = false
                showMessage(getString(R.string.uq_scan_upload_max_file_size))
            }

            if (isValid) {
                var inputStream: InputStream? = null
                // Virtual documents exist only from API 24, so older devices and non-document URIs
                // open the stream directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DocumentsContract.isDocumentUri(context, uri)) {
                    // Flags default to 0 when no row comes back, which takes the direct-stream
                    // branch.
                    val flags: Int = context?.contentResolver?.query(uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)?.use { flagsCursor ->
                        if (!flagsCursor.moveToFirst()) 0 else flagsCursor.getInt(0)
                    } ?: 0

                    if ((flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0) {
                        // Virtual documents have no direct byte stream, so open them as a typed asset
                        context?.contentResolver?.let { resolver ->
                            val openableMimeTypes: Array<out String>? = resolver.getStreamTypes(
                                uri,
                                "application/pdf"
                            )
                            // Only the first PDF-compatible type is used; with none, inputStream
                            // stays null and no file is written.
                            openableMimeTypes?.let {
                                if (it.isNotEmpty()) {
                                    inputStream = resolver.openTypedAssetFileDescriptor(
                                        uri,
                                        it[0],
                                        null
                                    )?.createInputStream()
                                }
                            }
                        }
                    } else {
                        inputStream = context?.contentResolver?.openInputStream(uri)
                    }
                } else {
                    inputStream = context?.contentResolver?.openInputStream(uri)
                }

                var path: String? = null
                // A null stream leaves path null, which clears any file attached earlier.
                if (inputStream != null) {
                    val dir = File(requireContext().cacheDir, "io.talbevo.sdk")
                    dir.mkdirs()
                    // A random UUID name, e.g. "<cacheDir>/io.talbevo.sdk/<uuid>.pdf", keeps
                    // repeated picks from overwriting each other.
                    path = dir.absolutePath + File.separator + UUID.randomUUID() + ".pdf"
                    val file = FileOutputStream(path)
                    // use closes both the output file and the input stream once copying ends.
                    file.use { output -> inputStream.use { input -> input?.copyTo(output) } }
                }
                // Assigned even when null, so a failed open detaches the previous file.
                scan.frontImage = path

                // Shows the provider's display name, falling back to "File.pdf" when the row or
                // column is missing.
                binding.titleText.text = context?.contentResolver
                    ?.query(uri, null, null, null, null, null)?.use { nameCursor ->
                        if (!nameCursor.moveToFirst()) return@use "File.pdf"
                        val index = nameCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index == -1 || nameCursor.isNull(index)) "File.pdf" else nameCursor.getString(index)
                    } ?: "File.pdf"
                // Hides the pick button and shows the file row; onRemoveFileClick reverses this.
                binding.secondaryButton.visibility = View.GONE
                binding.contentLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun onSelectFileClick(view: View) {
        // The system document picker is filtered to PDF files.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
        i.type = "application/pdf"
        pdfLauncher.launch(i)
    }

    private fun onRemoveFileClick(view: View) {
        // Only the reference is cleared, which makes onContinueClick block until a new file is
        // picked.
        scan.frontImage = null
        binding.contentLayout.visibility = View.GONE
        binding.secondaryButton.visibility = View.VISIBLE
    }

    private fun onBackClick(view: View) {
        // Back navigation is left to the hosting activity.
        requireActivity().onBackPressed()
    }

    private fun onContinueClick(view: View) {
        // Without an attached file, the user gets a toast and no trace or navigation happens.
        if (scan.frontImage == null) {
            showMessage(getString(R.string.uq_scan_upload_no_file_selected))
            return
        }

        // Logs the start of enrollment for this document type before leaving the screen.
        TraceDispatcher.sharedInstance.trace(
            Trace(
                sessionId = (requireActivity() as ScannerActivity).getSessionId(),
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.START,
                status = TraceStatus.SUCCESS,
                page = TracePage.SCAN,
                documentType = args.document.documentType
            )
        )

        // The controller is looked up from the activity's container view rather than from this
        // fragment.
        val navController = Navigation.findNavController(requireActivity(), R.id.container)
        // The Scan, with frontImage set, is handed to the next destination.
        navController.navigate(UploadFragmentToOutputDirections(scan))
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Posts to the UI thread so it can be called from any thread; nothing happens if the fragment
     * is detached.
     */
    fun showMessage(message: String) {
        activity?.runOnUiThread {
            showToast(message)
        }
    }

    private fun showToast(message: String) {
        val toast = Toast.makeText(requireContext(), message, Toast.LENGTH_LONG)
        // From Android 11, text toasts ignore setGravity, so it is applied only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
        }
        toast.show()
    }
}
