package io.talbevo.sdk.core.di

object DiContainer {
    /**
     * Null until the first EnrollmentActivity builds it.
     */
    var component: AppComponent? = null
}
