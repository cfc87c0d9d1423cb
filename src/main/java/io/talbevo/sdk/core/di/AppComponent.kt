/*
 * Root Dagger component, one per scope, that combines the core, scanner and preferences modules
 * and exposes PreferencesStore.
 */
package io.talbevo.sdk.core.di

import dagger.Component
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.scanner.di.ScannerBindingsModule
import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        CoreModule::class,
        ScannerBindingsModule::class,
        PreferencesModule::class
    ]
)
interface AppComponent {
    /**
     * Gives code outside injection a way to get PreferencesStore.
     */
    fun providePreferencesStore(): PreferencesStore
}
