/*
 * Horizontal placement of a document's portrait; DocumentType uses NONE for types without one.
 */
package io.talbevo.sdk.core.domain.model

enum class PhotoPosition {
    LEFT, RIGHT, CENTER, NONE
}
