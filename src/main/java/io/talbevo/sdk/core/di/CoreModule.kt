/*
 * Abstract Dagger module listed in AppComponent; it declares no bindings here.
 */
package io.talbevo.sdk.core.di

import dagger.Module

@Module
abstract class CoreModule
