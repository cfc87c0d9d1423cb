/*
 * Dagger factory that supplies SharedPreferences. It opens the private "talbevo_preferences" file
 * through the Context supplied by the provider.
 */
package io.talbevo.sdk.core.di

import android.content.Context
import android.content.SharedPreferences
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

class SharedPreferencesFactory(
    private val module: PreferencesModule,
    private val contextProvider: Provider<Context>
) : Factory<SharedPreferences> {

    override fun get(): SharedPreferences {
        val context = contextProvider.get()
        val sharedPreferences = context.getSharedPreferences(
            "talbevo_preferences",
            Context.MODE_PRIVATE
        )
        // Throws NullPointerException if getSharedPreferences returned null, rather than passing
        // null on.
        return Preconditions.checkNotNullFromProvides(sharedPreferences)
    }
}
