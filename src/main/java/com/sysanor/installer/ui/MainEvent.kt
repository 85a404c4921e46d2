/*
 * One-off events for the main screen: open the system installer for one APK, install an XAPK's APK
 * files with separate cleanup files and an optional warning, or show a toast.
 */
package com.sysanor.installer.ui

import java.io.File

sealed class MainEvent {
    data class OpenInstaller(val appId: String, val apk: File, val host: String) : MainEvent()
    data class InstallXapk(
        val requestId: String,
        val appId: String,
        val apkFiles: List<File>,
        val cleanupFiles: List<File>,
        val host: String,
        val warning: String?
    ) : MainEvent()
    data class ToastMessage(val message: String) : MainEvent()
}
