/*
 * Dagger singleton component built from the preferences, scanner and bindings modules, exposing a
 * result listener and a preferences store to scanner code.
 */
package io.talbevo.sdk.scanner.di

import dagger.Component
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.domain.ResultListener
import javax.inject.Singleton

@Component(
    modules = [
        PreferencesModule::class,
        ScannerModule::class,
        ScannerBindingsModule::class
    ]
)
@Singleton
internal interface ScannerComponent {
    fun errorLogger(): ResultListener
    fun sharedPreferences(): PreferencesStore
}
