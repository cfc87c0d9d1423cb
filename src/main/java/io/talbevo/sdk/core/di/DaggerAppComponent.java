/*
 * Builds PreferencesStore instances from a Context. The constructor calls initialize, which wraps
 * the context in a provider and feeds it to SharedPreferencesFactory behind a DoubleCheck, so each
 * component creates its SharedPreferences only once.
 */
package io.talbevo.sdk.core.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.talbevo.sdk.core.data.PreferencesStore;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  public final Context context;

  public Provider<Context> contextProvider;

  public Provider<SharedPreferences> preferencesProvider;

  public DaggerAppComponent(PreferencesModule preferencesModule, Context contextParam) {
    this.context = contextParam;
    initialize(preferencesModule, contextParam);
  }

  @SuppressWarnings("unchecked")
  public final void initialize(final PreferencesModule preferencesModule, final Context contextParam) {
    this.contextProvider = InstanceFactory.create(contextParam);
    this.preferencesProvider = DoubleCheck.provider(new SharedPreferencesFactory(preferencesModule, contextProvider));
  }

  @Override
  public final PreferencesStore providePreferencesStore() {
    // Each call returns a new PreferencesStore, but every one wraps the same cached
    // SharedPreferences.
    return new PreferencesStore(preferencesProvider.get());
  }
}
