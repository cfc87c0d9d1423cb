/*
 * Holds the process-wide initialization flag together with the tracer and locale setup. init must
 * run before any builder's build, which checks isSDKInitialized. A repeated init only swaps in a
 * non-null tracer. The locale is kept in the private preferences file "talbevo_preferences".
 */
package io.talbevo.sdk.core

import android.content.Context
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.core.utils.Logger

object TalbevoSDK {
    @Suppress("unused")
    @JvmStatic
    fun getSDKVersion(): String {
        return "1.13.0"
    }

    internal var isSDKInitialized: Boolean = false

    @Suppress("unused")
    @JvmStatic
    fun init(context: Context, tracer: Tracer?) {
        if (isSDKInitialized) {
            // In case the sdk is already initialized and one tries to override the tracer
            tracer?.let {
                TraceDispatcher.sharedInstance.using(it)
            }
            return
        }

        isSDKInitialized = true

        tracer?.let {
            TraceDispatcher.sharedInstance.using(it)
        } ?: run {
            TraceDispatcher.sharedInstance.using(TraceDispatcher.NoOpTracer)
        }

        val preferences = context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
        // The first init clears any stored locale, so a setLocale call made before init is lost.
        // Call setLocale after init.
        preferences.edit().remove(KEY_LOCALE).apply()

        Logger.log(message = "Init sdk called")

        // Optional modules are started by reflection. If a class cannot be loaded or constructed,
        // the exception is logged and init continues.
        try {
            Class.forName("io.talbevo.sdk.scanner.ScannerInitializer")
                .getConstructor(Context::class.java)
                .newInstance(context)
        } catch (e: Exception) {

            Logger.log("TalbevoSDK", e)
        }

        try {
            Class.forName("io.talbevo.sdk.face.bioid.FacialRecognitionInitializer")
                .getConstructor(Context::class.java)
                .newInstance(context)
        } catch (e: Exception) {
            Logger.log("TalbevoSDK", e)
        }
    }

    @JvmStatic
    fun init(context: Context) {
        init(context, null)
    }

    @JvmStatic
    fun setLocale(context: Context, locale: String) {
        val preferences = context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
        preferences.edit().putString(KEY_LOCALE, locale).apply()
    }
}
