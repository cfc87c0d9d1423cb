package io.talbevo.sdk.core.data;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory used by Dagger to create a new instance of Preferences.
 */
public final class PreferencesFactory implements Factory<PreferencesStore> {
  public final Provider<SharedPreferences> preferencesProvider;

  public PreferencesFactory(Provider<SharedPreferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public PreferencesStore get() {
    // Each call builds a new PreferencesStore. Whether the SharedPreferences is shared depends on
    // how the provider is scoped.
    return new PreferencesStore(preferencesProvider.get());
  }
}
