/*
 * Dagger module with no bindings, listed among the scanner component's modules.
 */
package io.talbevo.sdk.scanner.di

import dagger.Module

@Module
abstract class ScannerBindingsModule
