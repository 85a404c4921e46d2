/*
 * Accepts a package file name only if it has no path separators, no leading dot and no "..", and
 * ends in .apk or .xapk.
 */
package com.sysanor.installer.util

object FileNameUtils {
    /**
     * Leading dots and dot runs pass this pattern, so the checks below reject them.
     */
    private val allowed = Regex("^[A-Za-z0-9._() +\\-]+\\.(apk|xapk)$", RegexOption.IGNORE_CASE)

    fun isSafePackageFileName(fileName: String): Boolean {
        val clean = fileName.trim()
        return clean.isNotBlank() &&
            clean.length <= 180 &&
            !clean.contains('/') &&
            !clean.contains('\\') &&
            clean != ".apk" &&
            clean != "..apk" &&
            clean != ".xapk" &&
            clean != "..xapk" &&
            !clean.startsWith(".") &&
            !clean.contains("..") &&
            allowed.matches(clean)
    }

    /**
     * Case is ignored, so "Game.APK" passes.
     */
    fun isSafeApkFileName(fileName: String): Boolean = isSafePackageFileName(fileName) && fileName.endsWith(".apk", true)
    fun isSafeXapkFileName(fileName: String): Boolean = isSafePackageFileName(fileName) && fileName.endsWith(".xapk", true)
}
