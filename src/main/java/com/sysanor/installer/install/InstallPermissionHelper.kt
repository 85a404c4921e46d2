/*
 * Checks whether this app may start package installs and builds the intent for the screen where
 * the user can grant that. InstallPermissionTest shows the intent opened with this app's package:
 * URI after the check fails.
 */
package com.sysanor.installer.install

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object InstallPermissionHelper {
    /**
     * Before API 26 the install permission is granted at install time, so it is always true.
     */
    fun canRequestPackageInstalls(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.packageManager.canRequestPackageInstalls() else true

    /**
     * Opens the unknown-sources screen for this app.
     */
    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
}
