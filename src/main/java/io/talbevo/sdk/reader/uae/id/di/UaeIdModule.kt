/*
 * Dagger module that declares nothing of its own and supplies only what CoreModule provides.
 */
package io.talbevo.sdk.reader.uae.id.di

import dagger.Module

import io.talbevo.sdk.core.di.CoreModule

@Module
internal abstract class UaeIdModule : CoreModule()
