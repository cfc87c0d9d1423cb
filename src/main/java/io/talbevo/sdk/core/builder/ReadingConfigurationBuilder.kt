package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.specifications.ReadingSpecification

class ReadingConfigurationBuilder {
    private val specification = ReadingSpecification()
    /**
     * Hands back the same mutable instance on each call.
     */
    fun build(): ReadingSpecification {
        return specification
    }

    /**
     * Set if you forcing chip reading, true if you want to read the TAG, false otherwise (default is false).
     */
    fun forceReading(value: Boolean): ReadingConfigurationBuilder = this.apply {
        // Passing false also clears a value set earlier.
        specification.readChip = value
    }

    /**
     * Set if you forcing reading where it is supported.
     */
    fun forceReadingIfSupported(value: Boolean): ReadingConfigurationBuilder = this.apply {
        // The value is stored in readDocument, apart from the readChip flag set by forceReading.
        specification.readDocument = value
    }
}
