/*
 * Package identity and version read from an APK archive by ApkMetadataReader.
 */
package com.sysanor.installer.util

data class ApkMetadata(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long
)
