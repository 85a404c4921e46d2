/*
 * Reads the package name and version from an APK file, or looks up an installed package, through
 * PackageManager on the IO dispatcher, and reports version codes as Long on every API level.
 */
package com.sysanor.installer.util

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApkMetadataReader {
    suspend fun read(context: Context, apk: File): ApkMetadata? = withContext(Dispatchers.IO) {
        // Null means PackageManager could not parse the archive.
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: return@withContext null
        ApkMetadata(
            packageName = info.packageName,
            versionName = info.versionName,
            versionCode = info.longVersionCodeCompat()
        )
    }

    suspend fun installedInfo(context: Context, packageName: String): PackageInfo? = withContext(Dispatchers.IO) {
        // Any failure, such as the package not being installed, yields null instead of throwing.
        try { context.packageManager.getPackageInfo(packageName, 0) } catch (_: Exception) { null }
    }

    fun PackageInfo.longVersionCodeCompat(): Long {
        // API 28 and up use longVersionCode; older levels widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
    }
}
