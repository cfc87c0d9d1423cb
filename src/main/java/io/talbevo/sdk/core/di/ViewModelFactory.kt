/*
 * ViewModelProvider.Factory that builds view models from a Dagger-injected map of providers, keyed
 * by ViewModel class.
 */
package io.talbevo.sdk.core.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>,
            @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // An exact key match is tried first. Otherwise the first entry whose key is a subclass of
        // the requested class is used, so with several subclasses the map's iteration order
        // decides.
        val creator = creators[modelClass]
            ?: creators.entries.firstOrNull {
                modelClass.isAssignableFrom(it.key)
            }?.value
            ?: throw IllegalArgumentException("Unknown view model class $modelClass")
        // Any exception from the provider is wrapped in a RuntimeException.
        try {
            return creator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
