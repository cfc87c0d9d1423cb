/*
 * Callback that receives each model load state change with its optional error.
 */
package io.talbevo.sdk.scanner.view

import io.talbevo.sdk.scanner.utils.ScannerModelLoader.LoadState

interface ErrorListener {

    fun onStatusChanged(state: LoadState, error: Throwable?)
}
