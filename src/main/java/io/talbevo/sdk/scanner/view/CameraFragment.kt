/*
 * Runs a document-scanning screen. It binds a back-camera preview and a frame analyzer through
 * CameraX. It passes itself to that analyzer and exposes methods that show the captured side for
 * review, update the instruction text and play a completion animation. When the navigation
 * arguments carry an error, a non-cancelable dialog appears first, and the camera starts only
 * after the user taps continue. Camera use cases are unbound in onPause and rebound in onResume
 * through the resumePending flag, while a back-press callback is added on each resume and removed
 * on pause, gated by exitRequested.
 */
package io.talbevo.sdk.scanner.view

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.common.util.concurrent.ListenableFuture
import io.talbevo.sdk.R
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.PhotoPosition
import io.talbevo.sdk.core.SdkUtils.dpToPx
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.databinding.CameraFragmentBinding
import io.talbevo.sdk.scanner.domain.model.Scan
import io.talbevo.sdk.scanner.utils.DocumentScanAnalyzer
import io.talbevo.sdk.scanner.utils.ScannerModelLoader
import io.talbevo.sdk.scanner.view.custom.TriangleColorDrawable
import pl.droidsonroids.gif.GifDrawable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CameraFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; every access uses !!, so any call after
     * onDestroyView throws.
     */
    var binding: CameraFragmentBinding? = null
    /**
     * Only assigned when the navigation arguments carry an error; dismissed by the continue button
     * or in onDestroy.
     */
    private var dialog: Dialog? = null
    /**
     * Created with its parents in onViewCreated under the app cache directory.
     */
    lateinit var cacheDir: File
    /**
     * Set by onPause after unbinding so the next onResume rebinds; on the first resume it is
     * false, because the first binding goes through initCameraProvider instead.
     */
    private var resumePending = false
    /**
     * Must be true for the back callback to let a back press through; it is reset to false on
     * every resume, so a plain system back press is consumed.
     */
    private var exitRequested = false
    private lateinit var imagePreview: Preview
    private lateinit var imageAnalysis: ImageAnalysis
    private lateinit var cameraControl: CameraControl
    private lateinit var cameraInfo: CameraInfo
    private lateinit var camera: Camera
    /**
     * Single thread, so camera frames reach the analyzer one at a time, off the main thread.
     */
    lateinit var cameraExecutor: ExecutorService
    private lateinit var scannerAnalyzer: DocumentScanAnalyzer
    private var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * Created in onViewCreated with only the document set; showCapturedImage reads the front or
     * back image path from it.
     */
    lateinit var scan: Scan

    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Chooses which image path showCapturedImage reads and which side label updateScanMessage
     * shows; this class never changes it.
     */
    var documentFacing = DocumentFacing.FRONT
    /**
     * Portrait target size shared by the preview and analysis use cases.
     */
    private val targetResolution = Size(1080, 1920)
    val args : CameraFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without the container, so the root is not attached here.
        binding = CameraFragmentBinding.inflate(layoutInflater)
        return binding!!.root
    }

    /**
     * The host activity must be a ScannerActivity; the cast throws otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as ScannerActivity).hideSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new executor is created each time the view is created; onDestroyView shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor()
        cacheDir = File(requireContext().cacheDir, "io.talbevo.sdk").apply {
            mkdirs() // Create the cache directory.
        }
        scan = Scan(args.document, null, null)

        // post defers camera setup until previewView is attached, since bindCameraUseCases reads
        // previewView.display.rotation.
        if (args.error == null) {
            binding!!.previewView.post { initCameraProvider() }
        } else {
            // args.error must be an ApiException or this cast throws; its errorMessage is used as
            // an error code string.
            val errorCode = (args.error as ApiException).errorMessage
            // Only the expired code gets its own resolved title; every other code, including
            // not-recognized, shares the generic failure title.
            val errorTitle = if (errorCode == "SCAN_DOCUMENT_EXPIRED") {
                ErrorHandler(requireContext()).getErrorResId(errorCode)
            } else {
                R.string.uq_scan_error_failed
            }
            val dialogView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
            dialogView.findViewById<TextView>(R.id.title).text = getString(errorTitle)
            // The not-recognized text is rendered as HTML, so its newlines are swapped for <br>
            // first; without that, HTML parsing would fold them into spaces.
            dialogView.findViewById<TextView>(R.id.description).text = when(errorCode) {
                "SCAN_DOCUMENT_EXPIRED" -> getString(R.string.uq_scan_error_expired)
                "SCAN_DOCUMENT_NOT_RECOGNIZED" -> HtmlCompat.fromHtml(
                    getString(R.string.uq_scan_error_document_identify).replace("\n", "<br>"),
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                else -> getString(ErrorHandler(requireContext()).getErrorResId(errorCode))
            }
            dialogView.findViewById<Button>(R.id.btnContinue).apply {
                setOnClickListener(::onErrorDialogContinue)
                text = getString(R.string.uq_scan_event_alert_btn)
            }
            // Not cancelable, so only the continue button closes it, and that button is what
            // starts the camera in this branch.
            dialog = Dialog(requireActivity()).apply {
                setContentView(dialogView)
                setCancelable(false)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                show()
            }
            sendAnalyticsErrorMessage(errorCode, args.document.documentType)
        }
        // Runs in both branches, so the buttons and instruction text are ready even while the
        // dialog is showing.
        setupViews()
    }

    private fun setupViews() {
        binding!!.cameraUiBinding.btnBack.setOnClickListener(::onCloseClick)
        binding!!.cameraUiBinding.btnToggleFlash.setOnClickListener(::onToggleFlashClick)
        updateScanMessage()
        // This view is made visible later by showCapturedImage and showDoneAnimation.
        binding!!.backgroundImage.setImageBitmap(BitmapFactory.decodeResource(requireContext().resources, R.drawable.black_bg))
    }

    /**
     * Starts the camera the same deferred way as the no-error path in onViewCreated.
     */
    private fun onErrorDialogContinue(view: View) {
        dialog?.dismiss()
        binding!!.previewView.post { initCameraProvider() }
    }

    /**
     * Maps the three known code strings to matching status codes; any other string is traced as
     * UNEXPECTED_ERROR.
     */
    private fun sendAnalyticsErrorMessage(errorMessage: String, documentType: DocumentType?) {
        TraceDispatcher.sharedInstance.trace(
            Trace(
                (requireActivity() as ScannerActivity).getSessionId(),
                TraceCategory.ENROLLMENT,
                TraceEvent.COMPLETE,
                TraceStatus.FAILURE,
                TracePage.SCAN,
                when(errorMessage) {
                    "SCAN_DOCUMENT_EXPIRED" -> TraceStatusCode.SCAN_DOCUMENT_EXPIRED
                    "SCAN_DOCUMENT_NOT_RECOGNIZED" -> TraceStatusCode.SCAN_DOCUMENT_NOT_RECOGNIZED
                    "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> TraceStatusCode.SCAN_DOCUMENT_FRONT_BACK_MISMATCH
                    else -> TraceStatusCode.UNEXPECTED_ERROR
                },
                documentType = documentType
            )
        )
    }

    /**
     * The listener runs on the main executor, because binding to the lifecycle and reading the
     * preview view must happen on the main thread.
     */
    private fun initCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener(
            { bindCameraUseCases(cameraProviderFuture) }, ContextCompat.getMainExecutor(requireContext())
        )
    }

    private fun bindCameraUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // get() does not block here because the listener only runs once the future is done; it
        // throws if the provider failed to load.
        cameraProvider = cameraProviderFuture.get()

        imagePreview = Preview.Builder()
            .setTargetResolution(targetResolution)
            .setTargetRotation(binding!!.previewView.display.rotation)
            .build()
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so each analysis sees the
        // newest frame rather than a backlog.
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(targetResolution)
            .setTargetRotation(binding!!.previewView.display.rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().also {
                // A new analyzer is built on each call, with the navigation arguments, this
                // fragment and the preloaded models.
                scannerAnalyzer = DocumentScanAnalyzer(
                    args,
                    this,
                    ScannerModelLoader.segmentationModel,
                    ScannerModelLoader.cardSideModel,
                    ScannerModelLoader.qualityModel,
                    ScannerModelLoader.faceModel,
                    ScannerModelLoader.glareModel
                )
                it.setAnalyzer(
                    cameraExecutor, scannerAnalyzer
                )
            }

        // Clears earlier bindings before bindCamera binds the freshly built use cases.
        cameraProvider?.unbindAll()
        bindCamera()
    }

    /**
     * Also called from onResume after a pause, reusing imagePreview and imageAnalysis, so those
     * must already be built.
     */
    private fun bindCamera() {
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // If no provider has been obtained yet, nothing is bound and camera, cameraControl and
        // cameraInfo stay uninitialized.
        cameraProvider?.let {
            camera = it.bindToLifecycle(
                this, cameraSelector, imagePreview, imageAnalysis
            )
            cameraControl = camera.cameraControl
            cameraInfo = camera.cameraInfo
            imagePreview.setSurfaceProvider(binding!!.previewView.surfaceProvider)
            // The flash icon follows torch state changes from here on, tied to the view lifecycle.
            observeTorchState()

            // A START trace is sent on every successful bind, including each rebind after a pause.
            TraceDispatcher.sharedInstance.trace(
                Trace((requireActivity() as ScannerActivity).getSessionId(),
                TraceCategory.ENROLLMENT, TraceEvent.START, TraceStatus.SUCCESS, TracePage.SCAN, documentType = args.document.documentType)
            )
        }
    }

    /**
     * The flag is set before the back press so the callback disables itself and passes the press
     * on.
     */
    private fun onCloseClick(view: View) {
        exitRequested = true
        requireActivity().onBackPressed()
    }

    /**
     * A null torch state counts as off, so the first tap turns the torch on; the icon updates
     * through the torch observer, not here.
     */
    private fun onToggleFlashClick(view: View) {
        val torchState = cameraInfo.torchState.value
        if (torchState == null || torchState != TorchState.ON) {
            cameraControl.enableTorch(true)
        } else {
            cameraControl.enableTorch(false)
        }
    }

    private fun observeTorchState() {
        cameraInfo.torchState.observe(viewLifecycleOwner, ::updateTorchIcon)
    }

    /**
     * Any value other than ON, including null, shows the flashlight-off icon.
     */
    private fun updateTorchIcon(torchState: Int?) {
        if (torchState == null || torchState != TorchState.ON) binding!!.cameraUiBinding.btnToggleFlash.setImageDrawable(
            ContextCompat.getDrawable(
            requireContext(),
            R.drawable.uq_scan_ic_flashlight_off
        )
        ) else binding!!.cameraUiBinding.btnToggleFlash.setImageDrawable(
            ContextCompat.getDrawable(
            requireContext(),
            R.drawable.uq_scan_ic_flashlight_on
        )
        )
    }

    /**
     * Model loading is checked first; if loading is not done, the SDK is initialised and the
     * fragment leaves, returning before the permission check and callback setup.
     */
    override fun onResume() {
        super.onResume()
        if (ScannerModelLoader.state != ScannerModelLoader.LoadState.DONE) {
            TalbevoSDK.init(requireContext())
            // With a help page shown, the fragment goes back instead of opening the progress
            // dialog.
            if (args.document.isHelpPageVisible) {
                exitRequested = true
                requireActivity().onBackPressed()
            } else {
                Navigation.findNavController(requireActivity(), R.id.container).navigate(CameraFragmentDirections.actionCameraToProgressDialog())
            }
            return
        }
        // Without camera permission it navigates to the permissions screen; otherwise it rebinds
        // only if a pause unbound the camera.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Navigation.findNavController(requireActivity(), R.id.container).navigate(
                CameraFragmentDirections.actionCameraToPermissions()
            )
        } else if (resumePending) {
            bindCamera()
            resumePending = false
        }

        exitRequested = false
        // Enabled from the start, so back presses are swallowed until exitRequested is set; then
        // it disables itself and re-dispatches the press so the next handler runs.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (exitRequested) {
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(onBackPressedCallback!!)

        (requireActivity() as ScannerActivity).hideSystemUi()
    }

    /**
     * Unbinding here releases the camera while paused; removing the callback keeps the next
     * onResume from stacking a second one.
     */
    override fun onPause() {
        cameraProvider?.unbindAll()
        resumePending = true
        onBackPressedCallback?.remove()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        onBackPressedCallback?.remove()
    }

    /**
     * Restores the system UI that onCreate and onResume hid.
     */
    override fun onDetach() {
        super.onDetach()
        (requireActivity() as ScannerActivity).showSystemUi()
    }

    /**
     * Analyzer resources are released only if an analyzer was created, which happens only once
     * camera setup ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        // The error dialog may still be showing, as the camera was not set up yet.
        dialog?.dismiss()
        if (::scannerAnalyzer.isInitialized) {
            scannerAnalyzer.apply {
                soundPool.release()
                timer.cancel()
            }
        }
        onBackPressedCallback?.remove()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cameraExecutor.shutdown()
        binding = null
    }

    /**
     * Hides the scan UI and shows a review of the current side's image, scaled to the screen width
     * minus 40dp and framed by a white border.
     */
    fun showCapturedImage() {
        binding!!.cameraUiBinding.scanLayout.visibility = View.GONE
        binding!!.reviewBinding.contentLayout.visibility = View.VISIBLE
        binding!!.backgroundImage.visibility = View.VISIBLE
        val imagePath = if (documentFacing == DocumentFacing.FRONT) scan.frontImage else scan.backImage
        val paddingDp = 3
        val sizeScale = 2
        val matrix = Matrix()
        // The image file must exist and decode, or bitmap is null and the next size reads throw.
        var bitmap = BitmapFactory.decodeFile(imagePath)
        val padding = dpToPx(paddingDp)
        val width = (resources.displayMetrics.widthPixels - dpToPx(40)).toFloat()
        var height: Float
        // Example: a 1600x1000 image has ratio 1.6, inside the card range, so with width 1000 the
        // height is 1000/1.585 ≈ 631; a 1250x880 image has ratio about 1.42, so the height is
        // 1000/1.4205 ≈ 704.
        val ratio = bitmap.width/bitmap.height.toDouble()
        // ID-1 card proportions, otherwise ID-3 (passport) proportions
        if (ratio > 1.537629629629629 && ratio < 1.696148148148148) {
            height = (width / 1.585185185185185).toFloat()
        } else {
            height = (width / 1.420454545454545).toFloat()
        }
        val src = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        val dst = RectF(0f, 0f, width, height)
        // CENTER keeps the aspect ratio, so the scaled bitmap fits inside width x height but may
        // be smaller in one dimension.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // Padding is added on both sides: at 3dp and density 3 that is 9px per side, so each
        // dimension grows by 18px.
        val newBitmap: Bitmap = Bitmap.createBitmap(bitmap.width + padding*sizeScale, bitmap.height + padding*sizeScale, bitmap.config)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        // Drawing at (padding, padding) leaves an equal white border on all four sides.
        canvas.drawBitmap(bitmap, padding * 1f, padding * 1f, null)
        binding!!.reviewBinding.iconImage.setImageBitmap(newBitmap)

        val downTriangle = TriangleColorDrawable(Color.WHITE, 3)
        binding!!.reviewBinding.logoImage.setImageDrawable(downTriangle)
        // Enum names are compared, so DocumentFacing's constants must share names with the
        // photoSide values; a null document type or photoSide never matches, which hides the
        // footer.
        if (documentFacing.name == scan.document.documentType?.photoSide?.name) {
            val upTriangle = TriangleColorDrawable(Color.WHITE, 1)
            binding!!.reviewBinding.bannerImage.setImageDrawable(upTriangle)
            // Sets the height so the framed image keeps its aspect ratio when shown at screen
            // width minus 40dp: an 800x500 bitmap on a 1000px-wide area gets height 625.
            binding!!.reviewBinding.iconImage.layoutParams = binding!!.reviewBinding.iconImage.layoutParams.apply {
                this.height = (newBitmap.height * (((resources.displayMetrics.widthPixels - dpToPx(40)) * 1f / (newBitmap.width * 1f)))).toInt()
            }
            binding!!.reviewBinding.footerLayout.visibility = View.VISIBLE
            // A null or any other position falls back to END.
            when (scan.document.documentType?.photoPosition) {
                PhotoPosition.LEFT -> binding!!.reviewBinding.footerLayout.gravity = Gravity.START
                PhotoPosition.CENTER -> binding!!.reviewBinding.footerLayout.gravity = Gravity.CENTER_HORIZONTAL
                else -> binding!!.reviewBinding.footerLayout.gravity = Gravity.END
            }
        } else {
            binding!!.reviewBinding.footerLayout.visibility = View.GONE
        }

        // Listeners are attached again each time a review is shown.
        binding!!.reviewBinding.menuButton.setOnClickListener(::onCaptureClick)
        binding!!.reviewBinding.secondaryButton.setOnClickListener(::onRetakeClick)
        binding!!.reviewBinding.primaryButton.setOnClickListener(::onConfirmClick)
    }

    private fun onCaptureClick(view: View) {
        // The menu button behaves the same as the retake button.
        binding!!.reviewBinding.secondaryButton.performClick()
    }

    /**
     * Returns to the scan UI and tells the analyzer which side the user accepted.
     */
    private fun onConfirmClick(view: View) {
        binding!!.cameraUiBinding.scanLayout.visibility = View.VISIBLE
        binding!!.reviewBinding.contentLayout.visibility = View.GONE
        if (documentFacing == DocumentFacing.FRONT) {
            scannerAnalyzer.onFrontSideSaved()
        } else {
            scannerAnalyzer.onBackSideSaved()
        }
    }

    /**
     * Returns to the scan UI and lets the analyzer start the current side again.
     */
    private fun onRetakeClick(view: View) {
        binding!!.cameraUiBinding.scanLayout.visibility = View.VISIBLE
        binding!!.reviewBinding.contentLayout.visibility = View.GONE
        scannerAnalyzer.resetScanState()
    }

    /**
     * Only an explicit true counts as single-sided; a null document type gets the two-sided
     * message with the current side's label.
     */
    fun updateScanMessage() {
        if (args.document.documentType?.singleSideDocument == true) {
            binding!!.cameraUiBinding.instructionText.text =
                getString(R.string.uq_scan_message_single_side)
        } else {
            binding!!.cameraUiBinding.instructionText.text =
                String.format(getString(R.string.uq_scan_message), getString(documentFacing.titleRes))
        }
    }

    /**
     * The cast requires the animation view's drawable to be a GifDrawable once the resource is
     * set, or it throws.
     */
    fun showDoneAnimation() {
        binding!!.cameraUiBinding.successLayout.visibility = View.GONE
        binding!!.cameraUiBinding.footerLayout.visibility = View.VISIBLE
        binding!!.backgroundImage.visibility = View.VISIBLE
        binding!!.cameraUiBinding.animationGif.setImageResource(R.raw.uq_core_animation_done)
        (binding!!.cameraUiBinding.animationGif.drawable as GifDrawable).start()
        binding!!.cameraUiBinding.hintText.text = getString(R.string.uq_scan_done_message_single_side)
    }

    /**
     * titleRes fills the instruction text; the constant names are also matched against the
     * document's photoSide in showCapturedImage.
     */
    enum class DocumentFacing(val titleRes: Int) {
        FRONT(R.string.document_front),
        BACK(R.string.document_back)
    }
}
