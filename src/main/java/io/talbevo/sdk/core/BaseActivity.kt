/*
 * Base activity for the SDK's screens. Before the context attaches, it applies a locale saved in
 * the SDK's private preferences. After a layout is set, it marks the window secure unless the
 * launching intent turns that off. A failed network result closes the screen and returns the error
 * to the caller.
 */
package io.talbevo.sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.network.NetworkListener
import io.talbevo.sdk.core.utils.Logger
import java.util.Locale

open class BaseActivity: AppCompatActivity(), NetworkListener {

    /**
     * This only acts on failure: with success true the activity stays open. On failure the caller
     * gets RESULT_CANCELED with errorCode under KEY_ERROR.
     */
    override fun finishWithError(success: Boolean, errorCode: ErrorStatus) {
        if (!success) {
            setResult(Activity.RESULT_CANCELED, Intent().putExtra(KEY_ERROR, errorCode) )
            finish()
        }
    }

    override fun attachBaseContext(base: Context?) {
        // This starts as the given base and is replaced only when a configuration context is
        // created. If base is null, no locale is saved, or anything throws, super receives the
        // original base.
        var context = base;
        context?.apply {
            try {
                getSharedPreferences("talbevo_preferences", MODE_PRIVATE)?.apply {

                    getString(KEY_LOCALE, null)?.let {
                        val locale = Locale(it)
                        val config: Configuration = resources.configuration
                        // On API 24 and later the locale also becomes the process default list.
                        // Older versions only set the single locale field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val list = LocaleList(locale)
                            LocaleList.setDefault(list)
                            config.setLocales(list)
                        } else {
                            config.locale = locale
                        }
                        // From API 25 a new context carries the configuration. Earlier versions
                        // change the shared resources in place.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            context = createConfigurationContext(config)
                        } else {
                            resources.updateConfiguration(config, resources.displayMetrics)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.log(message = e.message.toString(), throwable = e);
            }
        }
        super.attachBaseContext(context)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        intent?.let{
            // The default is true, so the window is secure unless the extra is explicitly false.
            // Only this layout-ID overload applies the flag.
            if(it.getBooleanExtra(KEY_SECURE_WINDOW_ENABLED, true))
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * This returns an empty string when there is no intent, no extras or no token extra.
     */
    fun getToken(): String {
        return intent?.extras?.getString(KEY_TOKEN) ?: ""
    }
}
