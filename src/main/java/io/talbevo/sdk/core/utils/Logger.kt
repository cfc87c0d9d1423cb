/*
 * Routes every call to android.util.Log under one default tag, and null messages are accepted.
 */
package io.talbevo.sdk.core.utils

import android.util.Log

/**
 * The SDK's one logger over android.util.Log: log, d and debug write at debug level, e and error
 * at error level.
 */
object Logger {
    private const val TAG = "TalbevoSDK"

    @JvmStatic
    fun log(tag: String = TAG, message: String? = null, throwable: Throwable? = null) {
        // A null message is logged as an empty string, and a null throwable adds no stack trace.
        Log.d(tag, message.orEmpty(), throwable)
    }

    /**
     * Uses the throwable's own message along with its stack trace.
     */
    @JvmStatic
    fun log(tag: String, throwable: Throwable) = log(tag, throwable.message, throwable)

    @JvmStatic
    fun d(tag: String = TAG, message: String? = null, throwable: Throwable? = null) = log(tag, message, throwable)

    @JvmStatic
    fun debug(tag: String = TAG, message: String? = null, throwable: Throwable? = null) = log(tag, message, throwable)

    @JvmStatic
    fun e(tag: String = TAG, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message.orEmpty(), throwable)
    }

    @JvmStatic
    fun e(tag: String, throwable: Throwable) = e(tag, throwable.message, throwable)

    /**
     * Same as e(tag, throwable).
     */
    @JvmStatic
    fun error(tag: String, throwable: Throwable) = e(tag, throwable.message, throwable)
}
