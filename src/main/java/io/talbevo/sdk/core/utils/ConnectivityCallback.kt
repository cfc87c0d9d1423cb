package io.talbevo.sdk.core.utils

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import io.talbevo.sdk.R

/**
 * Tells the user when the network that the activity was using is lost.
 */
class ConnectivityCallback(private val activity: Activity) : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        // onLost arrives on a ConnectivityManager thread, so the toast is posted to the UI thread.
        activity.runOnUiThread { ToastUtils.showToast(activity, R.string.uq_error_network_unavailable) }
    }
}
