/*
 * A mutable holder of one consent flag, false unless set.
 */
package io.talbevo.sdk.core

@Deprecated("Use BackgroundCheckSpecification")
class BackgroundCheckConfiguration(var disableConsent: Boolean = false)
