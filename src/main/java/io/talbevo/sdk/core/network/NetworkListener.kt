package io.talbevo.sdk.core.network

/**
 * Declares no members; any class may implement it without providing methods.
 */
interface NetworkListener
