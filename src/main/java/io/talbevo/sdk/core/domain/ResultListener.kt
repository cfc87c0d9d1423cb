package io.talbevo.sdk.core.domain

/**
 * An interface to handle the result.
 */
public interface ResultListener {
    /**
     * Handle the result.
     * @param token the session's authorization token.
     * @param stackTrace stack trace of the error.
     * @param message result.
     */
    fun onResult(token: String, stackTrace: String, message:String)
}
