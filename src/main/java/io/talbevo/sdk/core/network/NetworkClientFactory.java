/*
 * Dagger factory that builds a new NetworkClient on every get call, pulling a Context and a
 * PreferencesStore from its two providers at that moment. Whether those values are shared depends
 * on the providers passed in.
 */
package io.talbevo.sdk.core.network;

import android.content.Context;

import dagger.internal.Factory;

import io.talbevo.sdk.core.data.PreferencesStore;

import javax.inject.Provider;

public final class NetworkClientFactory implements Factory<NetworkClient> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferencesStore> preferencesProvider;

  public NetworkClientFactory(Provider<Context> contextProvider,
      Provider<PreferencesStore> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public NetworkClient get() {
    return new NetworkClient(contextProvider.get(), preferencesProvider.get());
  }
}
