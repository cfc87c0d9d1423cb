/*
 * Supplies a new ScannerOutputViewModel on each get call, built from a ScanOcrInteractor taken
 * from the injected provider at that moment.
 */
package io.talbevo.sdk.scanner.view;

import dagger.internal.Factory;

import io.talbevo.sdk.scanner.domain.interactor.ScanOcrInteractor;

import javax.inject.Provider;

public final class ScannerInteractorFactory implements Factory {
    public final Provider<ScanOcrInteractor> interactorProvider;

    public ScannerInteractorFactory(Provider<ScanOcrInteractor> provider) {
        this.interactorProvider = provider;
    }

    @Override
    public Object get() {
        return new ScannerOutputViewModel(interactorProvider.get());
    }
}
