package io.talbevo.sdk.scanner.di

import android.content.Context
import io.talbevo.sdk.core.di.PreferencesModule

internal object ScannerComponentHolder {
    /**
     * Stays null until set; readers must handle the unset case.
     */
    var component: ScannerComponent? = null

    /**
     * The shared component, built from the application context when none exists yet.
     */
    fun getScannerComponent(context: Context): ScannerComponent? {
        if (component == null) component = ScanComponentImpl(PreferencesModule(), context.applicationContext)
        return component
    }
}
