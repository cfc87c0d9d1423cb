/*
 * Wires the objects an Emirates ID NFC activity needs. The constructor builds two providers once:
 * one returns the given context, and a double-checked one caches SharedPreferences. inject creates
 * a new preferences store, network client, repository and interactor on each call, reusing only
 * the cached SharedPreferences.
 */
package io.talbevo.sdk.reader.uae.id.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.talbevo.sdk.core.di.PreferencesModule;
import io.talbevo.sdk.core.data.PreferencesStore;
import io.talbevo.sdk.core.di.SharedPreferencesFactory;
import io.talbevo.sdk.core.network.NetworkClient;
import io.talbevo.sdk.core.network.worker.ErrorReportScheduler;
import io.talbevo.sdk.reader.uae.id.data.ReaderRepository;
import io.talbevo.sdk.reader.uae.id.domain.interactors.ReadUaeIdInteractor;
import io.talbevo.sdk.reader.uae.id.view.EmiratesIdNfcActivity;

import javax.inject.Provider;

public final class UaeIdComponentImpl implements UaeIdComponent {
  public Provider<Context> contextProvider;

  public Provider<SharedPreferences> sharedPreferencesProvider;

  public final Context appContext;

  public final PreferencesModule appModule;

  public UaeIdComponentImpl(PreferencesModule appModule, Context appContext) {

    this.appContext = appContext;
    this.appModule = appModule;
    initProviders(appModule, appContext);
  }

  public final void initProviders(PreferencesModule appModule, Context appContext) {
    this.contextProvider = InstanceFactory.create(appContext);
    // DoubleCheck keeps the first SharedPreferences it creates, so every inject call reads the
    // same instance; calling initProviders again replaces it with a fresh cache.
    this.sharedPreferencesProvider = DoubleCheck.provider(new SharedPreferencesFactory(appModule, contextProvider));
  }

  @Override
  public void inject(EmiratesIdNfcActivity activity) {
    // This one store is shared by the network client and the activity, so both use the same
    // preference wrapper.
    PreferencesStore preferences = new PreferencesStore(sharedPreferencesProvider.get());
    activity.setPostNfcEmiratesId(new ReadUaeIdInteractor(new ReaderRepository(new NetworkClient(appContext, preferences))));
    activity.setErrorLogger(new ErrorReportScheduler(appContext));
    activity.setSharedPreferences(preferences);
  }
}
