/*
 * The document side that holds the portrait; DocumentType uses NONE for types with no portrait.
 */
package io.talbevo.sdk.core.domain.model

enum class PhotoSide {
    FRONT, BACK, NONE
}
