/*
 * Creates a new ScannerRepositoryImpl on each get, asking the network client provider for a client
 * each time; any reuse of clients depends on that provider.
 */
package io.talbevo.sdk.scanner.data;

import dagger.internal.Factory;

import io.talbevo.sdk.core.network.NetworkClient;

import javax.inject.Provider;

public final class ScanDataRepositoryFactory implements Factory<ScannerRepositoryImpl> {
  public final Provider<NetworkClient> networkServiceProvider;

  public ScanDataRepositoryFactory(Provider<NetworkClient> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public ScannerRepositoryImpl get() {
    return new ScannerRepositoryImpl(networkServiceProvider.get());
  }
}
