/*
 * A dialog fragment whose text comes from its arguments, with a process-wide slot for one
 * instance.
 */
package io.talbevo.sdk.core.view.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.talbevo.sdk.R

/**
 * Blocking progress dialog; its message is the "title" argument.
 */
class CustomProgressDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.uq_core_progress_dialog, container, false).apply {
            // Without arguments or a "title" entry, the text is set to null and shows empty.
            findViewById<TextView>(R.id.tvMessage).text = arguments?.getString("title")
        }

    companion object {
        @JvmStatic
        var current: CustomProgressDialog? = null
    }
}
