package io.talbevo.sdk.core.utils

/**
 * State of a background call as shown by the screen observing it.
 */
enum class Status {
    /**
     * Only ERROR is expected to come with a throwable in a Resource.
     */
    LOADING,
    SUCCESS,
    ERROR
}
