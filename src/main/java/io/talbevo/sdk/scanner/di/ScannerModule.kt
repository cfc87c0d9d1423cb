/*
 * Dagger module for the scanner that inherits everything declared in CoreModule.
 */
package io.talbevo.sdk.scanner.di

import dagger.Module
import io.talbevo.sdk.core.di.CoreModule

@Module
abstract class ScannerModule : CoreModule()
