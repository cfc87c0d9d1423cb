/*
 * Dagger singleton component built from the preferences and UAE ID modules; its only job is
 * injecting EmiratesIdNfcActivity.
 */
package io.talbevo.sdk.reader.uae.id.di

import dagger.Component

import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.reader.uae.id.view.EmiratesIdNfcActivity

import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        PreferencesModule::class,
        UaeIdModule::class
    ]
)
internal interface UaeIdComponent {
    fun inject(activity: EmiratesIdNfcActivity)
}
