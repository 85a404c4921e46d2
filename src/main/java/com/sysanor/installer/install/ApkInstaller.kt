/*
 * Builds an Intent that hands a downloaded APK to the system installer through a content URI. The
 * URI comes from FileProvider under the authority "<packageName>.fileprovider", which must match a
 * provider declared by the app. Read access is granted both through the intent flags and
 * explicitly to every activity that resolves the intent. The caller is responsible for starting
 * the intent.
 */
package com.sysanor.installer.install

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

class ApkInstaller {
    fun buildInstallIntent(context: Context, apk: File): Intent {
        // Rejects missing, empty, or non-".apk" files with IllegalArgumentException before any URI
        // is created.
        require(apk.exists() && apk.length() > 0L) { "APK file is missing or empty." }
        require(apk.name.endsWith(".apk", ignoreCase = true)) { "File is not an APK." }

        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk
        )

        return Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Also carries the URI as clip data so the read-grant flag covers it there too.
            clipData = ClipData.newUri(context.contentResolver, apk.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_RETURN_RESULT, false)
        }.also { intent ->
            context.packageManager.queryIntentActivities(intent, 0).forEach { activity ->
                context.grantUriPermission(
                    activity.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
    }
}
