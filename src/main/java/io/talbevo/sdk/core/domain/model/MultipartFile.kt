/*
 * Holds one multipart upload part: the form field name, the file name, the raw bytes and the
 * content type.
 */
package io.talbevo.sdk.core.domain.model

data class MultipartFile(
    val fieldName: String,
    val fileName: String,
    val file: ByteArray,
    val contentType: String
)
