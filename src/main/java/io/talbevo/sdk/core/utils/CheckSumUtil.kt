package io.talbevo.sdk.core.utils

import java.io.InputStream
import java.security.MessageDigest

/**
 * Checksums of downloaded files, as the server sends them in UQ-File-Digest.
 */
object CheckSumUtil {
    /**
     * The lowercase hex SHA-256 of the stream, which is read to its end and closed.
     */
    fun calculateCheckSum(inputStream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream.use { input ->
            val buffer = ByteArray(8192)
            // read returns -1 at the end of the stream, which ends the loop.
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two zero-padded hex digits, so the result is always 64 characters; for
        // example, byte -1 gives "ff" and 10 gives "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
