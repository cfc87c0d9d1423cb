/*
 * Shows the help page for the document type passed in navigation arguments: title and description
 * are formatted with the type's description, and the animation is chosen by whether the document
 * is single-sided. The Scan button hands control to ScannerActivity.notifyScannerListener, which
 * starts listening to the model loader, and the back button goes through the activity's back
 * handling. The binding only exists between onCreateView and onDestroyView.
 */
package io.talbevo.sdk.scanner.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.R
import io.talbevo.sdk.databinding.UqScanFragmentScannerHelpBinding
import pl.droidsonroids.gif.GifImageView

class ScannerHelpFragment : Fragment() {

    private var binding: UqScanFragmentScannerHelpBinding? = null

    private val args: ScannerHelpFragmentArgs by navArgs()

    /**
     * Inflated without a parent and not attached; the container argument is not used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        UqScanFragmentScannerHelpBinding.inflate(layoutInflater, null, false).also {
            binding = it
        }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null documentType formats both strings with an empty description.
        binding!!.layout.titleText.text = String.format(
            getString(R.string.uq_scan_help_page_title),
            args.document.documentType?.let { getString(it.description) } ?: ""
        )
        binding!!.layout.descriptionText.text = String.format(
            getString(R.string.uq_scan_help_page_description),
            args.document.documentType?.let { getString(it.description) } ?: ""
        )
        binding!!.layout.descriptionText.gravity = Gravity.CENTER_HORIZONTAL
        // adjust gif ratio
        binding!!.layout.imageGif.let {
            // A null singleSideDocument counts as false and gets the ID animation.
            if(args.document.documentType?.singleSideDocument == true)
                it.setImageResource(R.raw.uq_animation_scan_passport)
            else
                it.setImageResource(R.raw.uq_animation_scan_id)

            // The same view serves as both the observer owner and the image to resize.
            it.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutResizer(it, it))
        }
        binding!!.toolbar.backButton.setOnClickListener(::onBackClicked)
        binding!!.btnScan.setOnClickListener(::onScanClicked)
    }

    /**
     * Only works when hosted by ScannerActivity; any other host makes the cast throw.
     */
    private fun onScanClicked(view: View){
        (requireActivity() as ScannerActivity).notifyScannerListener()
    }

    private fun onBackClicked(view: View){
        requireActivity().onBackPressed()
    }

    /**
     * One-shot listener: it removes itself on the first layout pass, once the width is known, and
     * sets the height from it, e.g. width 400 px gives height 500 px.
     */
    class GlobalLayoutResizer(private val view: View, private val imageView: GifImageView) :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // The image's parent must be a RelativeLayout for this cast to succeed.
            val layoutParams = imageView.layoutParams as RelativeLayout.LayoutParams
            // height is 1.25 times the width
            layoutParams.height = (imageView.width * 1.25).toInt()
            imageView.layoutParams = layoutParams
        }

    }
}
