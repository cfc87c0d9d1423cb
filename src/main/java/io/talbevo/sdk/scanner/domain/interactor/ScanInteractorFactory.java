/*
 * Each get builds a new ScanOcrInteractor around whatever repository the given provider returns at
 * that moment; the factory itself caches nothing.
 */
package io.talbevo.sdk.scanner.domain.interactor;

import dagger.internal.Factory;

import io.talbevo.sdk.scanner.domain.repo.OcrRepository;

import javax.inject.Provider;

public final class ScanInteractorFactory implements Factory<ScanOcrInteractor> {
  public final Provider<OcrRepository> repositoryProvider;

  public ScanInteractorFactory(Provider<OcrRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ScanOcrInteractor get() {
    return new ScanOcrInteractor(repositoryProvider.get());
  }
}
