/*
 * Keeps downloaded package files in an apks folder under the cache directory, creates that folder
 * on demand, and removes leftover files or single paths without throwing.
 */
package com.sysanor.installer.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileCleanup {
    /**
     * Runs mkdirs on every call, so callers always get an existing folder path.
     */
    fun apkDir(context: Context): File = File(context.cacheDir, "apks").apply { mkdirs() }

    suspend fun cleanOldApks(context: Context) = withContext(Dispatchers.IO) {
        apkDir(context).listFiles()?.forEach {
            if (it.isDirectory && it.name.startsWith("xapk_")) {
                it.deleteRecursively()
            } else if (it.isFile && (it.extension.equals("apk", true) || it.extension.equals("xapk", true) || it.name.endsWith(".part"))) {
                it.delete()
            }
        }
    }

    suspend fun deleteQuietly(file: File?): Result<Boolean?> = withContext(Dispatchers.IO) {
        runCatching {
            // A null or missing file gives success with null; otherwise the result says whether
            // deletion worked.
            file?.takeIf { it.exists() }?.let {
                if (it.isDirectory) it.deleteRecursively() else it.delete()
            }
        }
    }
}
