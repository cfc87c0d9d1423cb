/*
 * Holds the injected NetworkClient so request code can use it.
 */
package io.talbevo.sdk.reader.uae.id.data

import io.talbevo.sdk.core.network.NetworkClient

import javax.inject.Inject

class ReaderRepository @Inject constructor(
        val networkRequestManager: NetworkClient,
)
