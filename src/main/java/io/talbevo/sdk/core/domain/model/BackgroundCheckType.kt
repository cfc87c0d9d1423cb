/*
 * The two values accepted by BackgroundCheckConfigurationBuilder.setBackgroundCheckType.
 */
package io.talbevo.sdk.core.domain.model

enum class BackgroundCheckType {
    RDC, DOW_JONES;
}
