/*
 * Dagger module listed in AppComponent and passed to SharedPreferencesFactory.
 */
package io.talbevo.sdk.core.di

import dagger.Module

@Module
class PreferencesModule
