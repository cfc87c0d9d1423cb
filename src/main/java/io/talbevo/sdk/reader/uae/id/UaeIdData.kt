/*
 * Holds the raw bytes of eight data group files read from a UAE ID card and gives the class value
 * equality by array content. Kotlin's generated equals and hashCode would compare ByteArray fields
 * by reference. Because the arrays are kept as passed in, changing one after construction also
 * changes what equals and hashCode return.
 */
package io.talbevo.sdk.reader.uae.id

/**
 * Data group files read from a UAE ID card.
 */
data class UaeIdData(
    val dg1File: ByteArray,
    val dg2File: ByteArray,
    val dg3File: ByteArray,
    val dg5File: ByteArray,
    val dg6File: ByteArray,
    val dg7File: ByteArray,
    val app2DG2File: ByteArray,
    val app2DG3File: ByteArray
) {
    // Byte arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null and any other class, including subclasses, before the
        // cast below.
        if (javaClass != other?.javaClass) return false

        other as UaeIdData

        if (!dg1File.contentEquals(other.dg1File)) return false
        if (!dg2File.contentEquals(other.dg2File)) return false
        if (!dg3File.contentEquals(other.dg3File)) return false
        if (!dg5File.contentEquals(other.dg5File)) return false
        if (!dg6File.contentEquals(other.dg6File)) return false
        if (!dg7File.contentEquals(other.dg7File)) return false
        if (!app2DG2File.contentEquals(other.app2DG2File)) return false
        if (!app2DG3File.contentEquals(other.app2DG3File)) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines each field's content hash with the usual multiplier of 31, so two objects that
        // are equal by content always get the same hash.
        var result = dg1File.contentHashCode()
        result = 31 * result + dg2File.contentHashCode()
        result = 31 * result + dg3File.contentHashCode()
        result = 31 * result + dg5File.contentHashCode()
        result = 31 * result + dg6File.contentHashCode()
        result = 31 * result + dg7File.contentHashCode()
        result = 31 * result + app2DG2File.contentHashCode()
        result = 31 * result + app2DG3File.contentHashCode()
        return result
    }
}
