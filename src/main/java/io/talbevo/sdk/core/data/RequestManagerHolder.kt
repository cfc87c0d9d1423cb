/*
 * Exposes the injected NetworkClient as a public property.
 */
package io.talbevo.sdk.core.data

import io.talbevo.sdk.core.network.NetworkClient
import javax.inject.Inject

internal class RequestManagerHolder @Inject constructor (val networkRequestManager: NetworkClient)
