package io.talbevo.sdk.core.di

object DiContainer {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var component: AppComponent
}
