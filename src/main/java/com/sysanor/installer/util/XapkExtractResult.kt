/*
 * Holds the extracted APK files, their extraction folder and the names of unsupported entries.
 */
package com.sysanor.installer.util

import java.io.File

data class XapkExtractResult(
    val apkFiles: List<File>,
    val extractionDir: File,
    val unsupportedEntries: List<String>
)
