/*
 * Checks UaeDataGroupC's tag lookup: a repeated tag yields its first value, an absent tag yields
 * an empty array, and an entry shorter than its stated length comes back at that length,
 * zero-padded.
 */
package io.talbevo.sdk.smartcard

import io.talbevo.sdk.smartcard.reader.uae.UaeDataGroupC
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataGroupFileTest {
    @Test
    fun tagWalkTakesTheFirstMatchAndCopesWithEmptyAndTruncatedEntries() {
        // header, e101 "abc", e101 "xyz", e102 of zero length, e103 claiming 5 bytes but holding 2
        val dg1 = UaeDataGroupC("00000000e1010003616263e101000378797ae1020000e10300056162".chunked(2).map { it.toInt(16).toByte() }.toByteArray())

        assertEquals("abc", dg1.dg1Data.idNumber)
        assertNull(dg1.dg1Data.cardNumber)
        assertArrayEquals(byteArrayOf(0x61, 0x62, 0, 0, 0), dg1.findTagValue(0xe103))
        assertEquals(0, dg1.findTagValue(0xe104).size)
    }
}
