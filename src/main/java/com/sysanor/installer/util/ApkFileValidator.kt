/*
 * Screens a file as a probable APK on the IO dispatcher by checking that it exists, its size, its
 * extension and its leading ZIP signature bytes.
 */
package com.sysanor.installer.util

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApkFileValidator {
    suspend fun isLikelyApk(file: File): Boolean = withContext(Dispatchers.IO) {
        if (!file.exists() || !file.isFile || file.length() <= 4L) return@withContext false
        if (!file.name.endsWith(".apk", true)) return@withContext false
        val header = ByteArray(4)
        // A short read returns fewer than 4, which the count check below rejects.
        val read = file.inputStream().use { it.read(header) }
        // APKs are ZIP archives, which start with "PK"
        read == 4 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()
    }
}
