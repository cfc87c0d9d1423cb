package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification

class BackgroundCheckConfigurationBuilder {
    private val specification = BackgroundCheckSpecification()
    /**
     * Returns the same specification instance on every call, so later setter calls on this builder
     * still change a specification that was already built.
     */
    fun build(): BackgroundCheckSpecification {
        return specification
    }

    /**
     * Skip initial invocation of background check view.
     */
    fun skipView(): BackgroundCheckConfigurationBuilder = this.apply {
        // Only sets a flag to true; no method here sets it back to false.
        specification.skipView = true
    }

    /**
     * Enables monitoring for the background check.
     */
    fun enableMonitoring(): BackgroundCheckConfigurationBuilder = this.apply {
        specification.enableMonitoring = true
    }

    /**
     * Disables consent collection process during background check.
     */
    fun disableConsent(): BackgroundCheckConfigurationBuilder = this.apply {
        specification.disableConsent = true
    }

    /**
     * Defines background check type.
     * @param type the background check type to use.
     */
    fun setBackgroundCheckType(type: BackgroundCheckType): BackgroundCheckConfigurationBuilder =
        this.apply {
            // A later call replaces the earlier type.
            specification.backgroundCheckType = type
        }
}
