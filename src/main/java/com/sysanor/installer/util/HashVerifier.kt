/*
 * Computes a file's SHA-256 as a lowercase hex string by streaming it through a fixed buffer, and
 * compares that digest with an expected hash on the IO dispatcher so the blocking read stays off
 * the calling coroutine's thread.
 */
package com.sysanor.installer.util

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HashVerifier {
    suspend fun verifySha256(file: File, expectedSha256: String): Boolean = withContext(Dispatchers.IO) {
        sha256Hex(file).equals(expectedSha256, ignoreCase = true)
    }

    /**
     * Blocking; callers run it off the main thread.
     */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // input.read returns -1 at end of stream, which ends the loop, and only the bytes
                // actually read are fed to the digest.
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte; verifySha256 ignores case.
        return md.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
