package io.talbevo.sdk.core.utils

/**
 * A status and, for ERROR, the throwable that caused it.
 */
data class Resource(val status: Status, val throwable: Throwable?)
