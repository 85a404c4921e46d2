/*
 * Installs a set of split APK files as one package through a single PackageInstaller session, then
 * hands the outcome to InstallResultReceiver. Every file is checked before the session is created,
 * then each is streamed into the session, and the session is committed with a broadcast
 * PendingIntent that carries the app id, request id and cleanup paths. Any exception after the
 * session opens abandons it and is rethrown, and the session is closed in every case.
 */
package com.sysanor.installer.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.sysanor.installer.util.AppLog
import java.io.File

class XapkInstaller {

    fun installSplitApks(
        context: Context,
        appId: String,
        requestId: String,
        apkFiles: List<File>,
        cleanupFiles: List<File>
    ) {
        AppLog.d(
            "XAPK install requested. " +
                "apkCount=${apkFiles.size}, cleanupCount=${cleanupFiles.size}"
        )

        // An empty list fails here, before any session exists, so nothing has to be abandoned.
        if (apkFiles.isEmpty()) {
            throw IllegalArgumentException("No APK files found inside XAPK.")
        }

        apkFiles.forEach { apk ->
            AppLog.d(
                "XAPK session input: " +
                    "name=${apk.name}, exists=${apk.exists()}, size=${apk.length()}"
            )

            // All files are checked before the session is created, so one missing, empty or
            // non-.apk file rejects the whole set.
            if (!apk.exists() || apk.length() <= 0L || !apk.name.endsWith(".apk", ignoreCase = true)) {
                throw IllegalArgumentException("Invalid APK inside XAPK: ${apk.name}")
            }
        }

        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )

        val sessionId = packageInstaller.createSession(params)

        AppLog.d("PackageInstaller session created. sessionId=$sessionId")

        val session = packageInstaller.openSession(sessionId)

        try {
            apkFiles.forEach { apkFile ->
                AppLog.d(
                    "Writing APK to session. " +
                        "sessionId=$sessionId, name=${apkFile.name}, size=${apkFile.length()}"
                )

                // Each split is written under its own file name, with its exact length as the
                // declared size; fsync runs before the stream closes so the bytes are flushed
                // before commit.
                session.openWrite(apkFile.name, 0, apkFile.length()).use { output ->
                    apkFile.inputStream().use { input ->
                        input.copyTo(output)
                    }
                    session.fsync(output)
                }

                AppLog.d(
                    "Finished writing APK to session. " +
                        "sessionId=$sessionId, name=${apkFile.name}"
                )
            }

            val intent = Intent(context, InstallResultReceiver::class.java).apply {
                action = InstallResultReceiver.ACTION_PACKAGE_INSTALL_RESULT
                putExtra(InstallResultReceiver.EXTRA_APP_ID, appId)
                putExtra(InstallResultReceiver.EXTRA_REQUEST_ID, requestId)
                putExtra(
                    InstallResultReceiver.EXTRA_CLEANUP_PATHS,
                    cleanupFiles.map { it.absolutePath }.toTypedArray()
                )
            }

            // Using sessionId as the request code gives each session its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras if a code repeats. On Android 12 and later
            // FLAG_MUTABLE lets the installer add its status extras to the delivered intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
            )

            AppLog.d("Committing PackageInstaller session. sessionId=$sessionId")

            session.commit(pendingIntent.intentSender)

            AppLog.d("PackageInstaller session commit called. sessionId=$sessionId")
        } catch (error: Exception) {
            AppLog.e("PackageInstaller session failed. sessionId=$sessionId", error)

            // Abandoning discards the partly written session, and the rethrow lets the caller
            // report the failure.
            session.abandon()
            throw error
        } finally {
            AppLog.d("Closing PackageInstaller session. sessionId=$sessionId")

            // Close runs after a commit as well, since committing has already handed the session
            // to the system.
            session.close()
        }
    }
}
