package io.talbevo.sdk.reader.uae.id.di

import android.content.Context

import io.talbevo.sdk.core.di.PreferencesModule

internal object UaeIdComponentHolder {
    /**
     * Nullable so the component can be dropped and rebuilt; callers must handle null.
     */
    var component: UaeIdComponent? = null

    /**
     * Creates the component on first use and returns the one kept.
     */
    fun init(context: Context): UaeIdComponent? {
        if (component == null) {
            component = UaeIdComponentImpl(PreferencesModule(), context)
        }
        return component
    }
}
