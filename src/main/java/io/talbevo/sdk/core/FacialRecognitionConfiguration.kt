/*
 * A mutable holder of one face enrollment flag, false unless set.
 */
package io.talbevo.sdk.core

@Deprecated("Use FacialRecognitionSpecification")
class FacialRecognitionConfiguration(var enrollFace: Boolean = false)
