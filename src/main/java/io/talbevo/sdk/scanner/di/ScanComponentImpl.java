/*
 * Builds a chain of providers for the scanner: context, cached SharedPreferences, preferences
 * store, network client, repository, OCR interactor and view model. Each factory takes the
 * provider before it. The component's two accessors hand out an error logger and the preferences
 * store.
 */
package io.talbevo.sdk.scanner.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.talbevo.sdk.core.data.PreferencesFactory;
import io.talbevo.sdk.core.data.PreferencesStore;
import io.talbevo.sdk.core.di.PreferencesModule;
import io.talbevo.sdk.core.di.SharedPreferencesFactory;
import io.talbevo.sdk.core.domain.ResultListener;
import io.talbevo.sdk.core.network.NetworkClient;
import io.talbevo.sdk.core.network.NetworkClientFactory;
import io.talbevo.sdk.core.network.worker.ErrorReportScheduler;
import io.talbevo.sdk.scanner.data.ScanDataRepositoryFactory;
import io.talbevo.sdk.scanner.data.ScannerRepositoryImpl;
import io.talbevo.sdk.scanner.domain.interactor.ScanInteractorFactory;
import io.talbevo.sdk.scanner.domain.interactor.ScanOcrInteractor;
import io.talbevo.sdk.scanner.view.ScannerInteractorFactory;
import io.talbevo.sdk.scanner.view.ScannerOutputViewModel;

import javax.inject.Provider;

public final class ScanComponentImpl implements ScannerComponent {
  public Provider<Context> contextProvider;

  public Provider<SharedPreferences> sharedPreferencesProvider;

  public Provider<PreferencesStore> localDataSourceProvider;

  public Provider<NetworkClient> networkClientProvider;

  public Provider<ScannerRepositoryImpl> scanDataRepositoryProvider;

  public Provider<ScanOcrInteractor> scanInteractorProvider;

  public Provider<ScannerOutputViewModel> scanViewModelProvider;

  public final Context appContext;

  public final PreferencesModule appModule;

  public ScanComponentImpl(PreferencesModule appModule, Context appContext) {
    this.appModule = appModule;
    this.appContext = appContext;
    initProviders(appModule, appContext);
  }

  /**
   * Order matters: each line reads a field set by an earlier line, so moving one above its input
   * would pass a null provider into that factory.
   */
  public final void initProviders(PreferencesModule appModule, Context appContext) {
    contextProvider = InstanceFactory.create(appContext);
    // Only this provider is wrapped in DoubleCheck here, so one SharedPreferences instance is
    // created and shared by every store built from it.
    sharedPreferencesProvider = DoubleCheck.provider(new SharedPreferencesFactory(appModule, contextProvider));
    localDataSourceProvider = new PreferencesFactory(sharedPreferencesProvider);
    networkClientProvider = new NetworkClientFactory(contextProvider, localDataSourceProvider);
    scanDataRepositoryProvider = new ScanDataRepositoryFactory(networkClientProvider);
    // the repository implementation is handed over as a raw provider of the repository interface
    scanInteractorProvider = new ScanInteractorFactory((Provider) scanDataRepositoryProvider);
    scanViewModelProvider = new ScannerInteractorFactory(scanInteractorProvider);
  }

  @Override
  public ResultListener errorLogger() {
    // A new ErrorReportScheduler is built on each call; nothing is cached between calls.
    return new ErrorReportScheduler(appContext);
  }

  @Override
  public PreferencesStore sharedPreferences() {
    // Delegates to the store provider, so whether callers share one store depends on
    // PreferencesFactory, not on this component.
    return localDataSourceProvider.get();
  }
}
