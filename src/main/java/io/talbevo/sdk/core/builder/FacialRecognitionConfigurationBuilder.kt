package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification

class FacialRecognitionConfigurationBuilder {
    private val specification = FacialRecognitionSpecification()
    /**
     * Returns the live specification, not a copy; later setter calls change what callers already
     * hold.
     */
    fun build(): FacialRecognitionSpecification {
        return specification
    }

    /**
     * Indicates whether initial facial picture should be acquired to be enrolled for further facial comparisons.
     */
    fun enrollFace(): FacialRecognitionConfigurationBuilder = this.apply {
        specification.enrollFace = true
    }

    /**
     * Set specific minimum matching level for read mode.
     */
    fun setReadMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder = this.apply {
        // Zero and negative values are rejected before anything is stored, so a failed call leaves
        // the earlier value unchanged.
        if (value <= 0) {
            throw IllegalStateException("Match level value must be grater than 0")
        }
        specification.readMinimumMatchLevel = value
    }

    /**
     * Set specific minimum matching level for scan mode.
     */
    fun setScanMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder = this.apply {
        if (value <= 0) {
            throw IllegalStateException("Match level value must be grater than 0")
        }
        specification.scanMinimumMatchLevel = value
    }

    /**
     * Has no effect.
     */
    @Deprecated("Deprecated as of no use, will be removed in future release.")
    fun disableHelpPage(): FacialRecognitionConfigurationBuilder = this.apply {}

    /**
     * Enables obfuscation of the audit trail image with the given obfuscation type.
     */
    fun enableAuditTrailImageObfuscation(obfuscationType: ObfuscationType): FacialRecognitionConfigurationBuilder =
        this.apply {
            specification.obfuscationType = obfuscationType
        }
}
