/*
 * Runs the scanner's server step: it builds a view model from the scanner component and starts a
 * background scan with the token, document type, front and back image files and expiry flag taken
 * from the navigation arguments. Results come back through two LiveData streams observed against
 * the view lifecycle. LOADING statuses show or reuse a progress dialog, and errors close it and
 * navigate back. A posted OCR output ends the activity with RESULT_OK and the merged fields.
 * Observation is set up before LOADING is posted, and on destroy the fragment empties its cache
 * subdirectory.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.R
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.di.ViewModelFactory
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.core.utils.Resource
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.scanner.di.ScanComponentImpl
import io.talbevo.sdk.scanner.di.ScannerComponentHolder
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import java.io.File
import java.io.Serializable
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A fragment for handling communication with backend.
 */
class OutputFragment : Fragment() {

    /**
     * Assigned in onCreate from the scanner component's view model provider; it must be set before
     * the lookup at the end of onCreate.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    internal lateinit var viewModel: ScannerOutputViewModel
    val args: OutputFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as ScannerActivity).showSystemUi()

        context?.let {
            ScannerComponentHolder
                .getScannerComponent(it)
                ?.let { scannerComponent ->
                    viewModelFactory = ViewModelFactory(
                        mapOf<Class<out ViewModel>, Provider<ViewModel>>(
                            ScannerOutputViewModel::class.java to (scannerComponent as ScanComponentImpl).scanViewModelProvider as Provider<ViewModel>
                        )
                    )
                }
        }
        // Scoped to this fragment, so the view model and any scan launched in its viewModelScope
        // outlive view recreation.
        viewModel = ViewModelProvider(this, viewModelFactory)[ScannerOutputViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.uq_scan_fragment_output, container, false)

    override fun onDestroy() {
        super.onDestroy()
        // Only direct entries of cacheDir/io.talbevo.sdk are deleted; mkdirs keeps list() from
        // returning null for a missing folder, and a non-empty subfolder fails to delete, which is
        // logged as false.
        val dir = File(requireContext().cacheDir, "io.talbevo.sdk")
        dir.mkdirs()
        dir.list()?.forEach {
            val file = File(dir, it)
            val deleted = file.delete()
            Logger.d(
                "OutputFragment", "deleted file $it $deleted"
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()

        // The scan inputs are read here: a missing front or back path yields a null file rather
        // than a File.
        val token = (requireActivity() as BaseActivity).getToken()
        val documentType = args.scan.document.documentType.toString()
        val ocrFrontFile = args.scan.frontImage?.let { File(it) }
        val ocrBackFile = args.scan.backImage?.let { File(it) }
        val allowExpired = args.scan.document.isExpiredDocumentAllowed
        // postValue delivers LOADING on the main thread after the observers from observeViewModel
        // are attached, so the progress dialog appears before the scan finishes.
        viewModel.status.postValue(Resource(Status.LOADING, null))
        // The scan runs on the IO dispatcher in the view model's scope, so it keeps going when
        // only the view is destroyed; its results reach the UI through the observed LiveData.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            ScanCoroutine(
                viewModel,
                token,
                documentType,
                ocrFrontFile,
                ocrBackFile,
                allowExpired
            ).scan()
        }
    }

    fun observeViewModel() {
        // Bound to viewLifecycleOwner, so a recreated view receives the latest value again, which
        // can re-enter the LOADING branch with a dialog already present.
        viewModel.ocrOutput.observe(viewLifecycleOwner, ::finishWithResult)
        viewModel.status.observe(viewLifecycleOwner, ::onStateChanged)
    }

    fun onStateChanged(resource: Resource) {
        when (resource.status) {
            Status.LOADING -> {
                val manager = childFragmentManager
                val message = getString(R.string.uq_validating_data)
                val dialogTag = "dialog"
                manager.beginTransaction().let {
                    val dialog = manager.findFragmentByTag(dialogTag)
                    // A dialog already in the manager gets the new message instead of a second
                    // dialog; it is shown again only if it is no longer added, and becomes the
                    // current one, e.g. after the view was recreated.
                    if (dialog != null) {
                        dialog.view?.findViewById<TextView>(R.id.tvMessage)?.text =
                            message
                        if (!dialog.isAdded) (dialog as DialogFragment).show(manager, dialogTag)
                        CustomProgressDialog.current = dialog as CustomProgressDialog
                    } else {
                        // The new dialog is added on the child manager's back stack in the same
                        // transaction that is committed below.
                        it.addToBackStack(null)
                        CustomProgressDialog().apply {
                            arguments = bundleOf("title" to message)
                            isCancelable = false
                            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light)
                            it.add(this, dialogTag)
                            CustomProgressDialog.current = this
                        }
                    }
                    it.commit()
                }
            }

            Status.SUCCESS -> {
            }

            Status.ERROR -> {
                // Closes whichever dialog the LOADING branch last stored as current.
                CustomProgressDialog.current?.dismiss()

                resource.throwable!!.let {
                    Logger.e(this::class.java.name, it)

                    if (it is ApiException) {
                        // A 400 whose message is anything but INVALID_INPUT skips the shared
                        // handler and returns to the previous screen with the exception, e.g. 400
                        // with any other message navigates at once, while 400 with INVALID_INPUT
                        // or a 500 goes to ErrorHandler.
                        if (it.errorCode == 400 && it.errorMessage != "INVALID_INPUT") {
                            navigateWithError(it)
                            return
                        }
                    }
                    val action = ErrorHandler.handleError(
                        ErrorHandler(requireContext()),
                        requireActivity() as BaseActivity,
                        it
                    )
                    // After the handler, an ApiException navigates, without an error, only when no
                    // action came back; any other throwable always navigates without an error.
                    if (it is ApiException) {
                        if (action == null) {
                            navigateWithError(null)
                        }
                    } else {
                        navigateWithError(null)
                    }
                }
            }
        }
    }

    private fun finishWithResult(output: OcrOutput) {
        // Back fields are combined with front fields only when back has entries, and the faceImage
        // entry is then removed before the result is returned.
        val data = if (output.back.isNotEmpty()) {
            output.front + output.back
        } else output.front
        val bundle = data - "faceImage"
        val intent = Intent()
        // Handed back to the caller as a Serializable extra named data together with RESULT_OK.
        intent.putExtra("data", bundle as Serializable)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * The document's upload flag picks the upload screen or the camera screen; a null throwable
     * reaches the target with no error.
     */
    fun navigateWithError(throwable: Throwable?) {
        Navigation
            .findNavController(requireActivity(), R.id.container)
            .navigate(
                if (args.scan.document.isUploadEnabled) {
                    OutputFragmentDirections.actionOutputFragmentToUploadFragment(
                        document = args.scan.document,
                        error = throwable
                    )
                } else {
                    OutputFragmentDirections.actionOutputFragmentToCameraFragment(
                        document = args.scan.document,
                        error = throwable
                    )
                }
            )
    }
}
