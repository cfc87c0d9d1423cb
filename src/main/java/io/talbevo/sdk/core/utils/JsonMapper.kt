package io.talbevo.sdk.core.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * The one Jackson mapper of the SDK, with the Kotlin module; fields the SDK does not know are
 * ignored.
 */
object JsonMapper {
    /**
     * The Kotlin module lets Jackson fill Kotlin classes through their constructors, default
     * parameter values included.
     */
    val mapper: ObjectMapper = ObjectMapper()
        .registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
}
