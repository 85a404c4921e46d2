/*
 * Handles PackageInstaller status broadcasts for this app's custom action. When user action is
 * pending, it launches the system confirmation screen and stops there. On a final status, it
 * records the outcome in InstallResultStore and then deletes the files listed in the broadcast.
 * The sender attaches the request id, app id and cleanup paths as extras; the status, message and
 * package name come from PackageInstaller.
 */
package com.sysanor.installer.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import com.sysanor.installer.util.AppLog

import java.io.File

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.d("InstallResultReceiver.onReceive action=${intent.action}")
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION_PACKAGE_INSTALL_RESULT) return

        // A missing status extra is treated as FAILURE.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        val appId = intent.getStringExtra(EXTRA_APP_ID).orEmpty()
        AppLog.d("InstallResultReceiver status=${status.toStatusName()} package=$packageName message=$message")

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The intent opens the system confirmation screen. NEW_TASK is added because it is
            // started from a receiver context rather than an activity.
            val confirmationIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            AppLog.d("InstallResultReceiver pending user action. confirmationIntentNull=${confirmationIntent == null}")
            confirmationIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            confirmationIntent?.let(context::startActivity)
            // Returning here means cleanup runs only on the later, final callback, so files
            // survive until the install finishes.
            return
        }

        // A result missing either id is only logged, so neither stored readers nor flow collectors
        // see it.
        if (requestId.isNotBlank() && appId.isNotBlank()) {
            InstallResultStore.record(
                context,
                PackageInstallResult(
                    requestId = requestId,
                    appId = appId,
                    status = status.toStatusName(),
                    message = message,
                    packageName = packageName,
                    isSuccess = status == PackageInstaller.STATUS_SUCCESS,
                    isCancelled = status == PackageInstaller.STATUS_FAILURE_ABORTED
                )
            )
        } else {
            AppLog.w("InstallResultReceiver missing request/app id. requestId=$requestId appId=$appId")
        }

        // Cleanup runs whether the install succeeded or not. Each path is wrapped in runCatching,
        // so one failed deletion does not stop the rest.
        val paths = intent.getStringArrayExtra(EXTRA_CLEANUP_PATHS).orEmpty()
        AppLog.d("InstallResultReceiver final callback cleanup path count=${paths.size}")
        for (path in paths) {
            runCatching {
                val target = File(path)
                AppLog.d("InstallResultReceiver cleanup path=$path exists=${target.exists()} directory=${target.isDirectory}")
                if (target.exists()) {
                    if (target.isDirectory) target.deleteRecursively() else target.delete()
                }
            }
        }
    }

    /**
     * The action and extra keys must match the callback intent the installing side builds.
     */
    companion object {
        const val ACTION_PACKAGE_INSTALL_RESULT =
            "com.sysanor.installer.PACKAGE_INSTALL_RESULT"
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_CLEANUP_PATHS = "cleanup_paths"
    }

    /**
     * Converts a status code to a readable name for logs and stored results; an unlisted code such
     * as 42 becomes "UNKNOWN(42)".
     */
    private fun Int.toStatusName(): String = when (this) {
        PackageInstaller.STATUS_SUCCESS -> "SUCCESS"
        PackageInstaller.STATUS_FAILURE -> "FAILURE"
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "FAILURE_BLOCKED"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "FAILURE_ABORTED"
        PackageInstaller.STATUS_FAILURE_INVALID -> "FAILURE_INVALID"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "FAILURE_CONFLICT"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "FAILURE_STORAGE"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "FAILURE_INCOMPATIBLE"
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "PENDING_USER_ACTION"
        else -> "UNKNOWN($this)"
    }
}
