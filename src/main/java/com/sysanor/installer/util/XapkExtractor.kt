/*
 * Unpacks an XAPK zip into a new folder under the APK cache on the IO dispatcher. It keeps only
 * entries whose names pass the APK file-name check and returns the written files, the folder and
 * the names it could not use. On success the folder is left for the caller; on any error it is
 * removed before the error is rethrown.
 */
package com.sysanor.installer.util

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object XapkExtractor {
    /**
     * The archive's own description, neither installed nor reported as unsupported.
     */
    private val descriptionEntries = setOf("manifest.json", "icon.png")

    /**
     * Unpacks each safely named .apk entry into a new xapk_ folder in the APK cache. Other entries
     * are reported by name. A file that is not a zip throws, and the folder is removed.
     */
    suspend fun extractApks(context: Context, xapkFile: File): XapkExtractResult = withContext(Dispatchers.IO) {
        // The random UUID keeps two extractions from sharing a folder, and the tests match the
        // xapk_ prefix.
        val dir = File(FileCleanup.apkDir(context), "xapk_${UUID.randomUUID()}").apply { mkdirs() }
        val apkFiles = mutableListOf<File>()
        val unsupported = mutableListOf<String>()
        try {
            ZipFile(xapkFile).use { zip ->
                for (entry in zip.entries()) {
                    when {
                        // Directories and the two description files are skipped without being
                        // listed as unsupported.
                        entry.isDirectory || entry.name in descriptionEntries -> Unit
                        FileNameUtils.isSafeApkFileName(entry.name) -> {
                            val target = File(dir, entry.name)
                            zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                            apkFiles += target
                        }
                        else -> unsupported += entry.name
                    }
                }
            }
        } catch (error: Exception) {
            // Removes files already written for earlier entries, so a zip that breaks partway
            // leaves nothing behind.
            dir.deleteRecursively()
            throw error
        }
        AppLog.d("XAPK extracted. apkCount=${apkFiles.size}, unsupported=$unsupported, dir=${dir.name}")
        XapkExtractResult(apkFiles = apkFiles, extractionDir = dir, unsupportedEntries = unsupported)
    }
}
