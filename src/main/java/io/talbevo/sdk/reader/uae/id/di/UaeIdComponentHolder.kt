package io.talbevo.sdk.reader.uae.id.di

internal object UaeIdComponentHolder {
    /**
     * Nullable so the component can be dropped and rebuilt; callers must handle null.
     */
    var component: UaeIdComponent? = null
}
