package io.talbevo.sdk.core.domain

/**
 * An interface to handle the result.
 */
public interface ResultListener {
    /**
     * Handle the result.
     * @param processType type of the process.
     * @param processTypeString type of the process as a string.
     * @param message result.
     */
    open fun onResult(processType: String, processTypeString:String, message:String)
}
