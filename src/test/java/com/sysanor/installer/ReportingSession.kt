/*
 * Robolectric uses this in place of its usual session through XapkInstallTest's Config shadows
 * list. Tests take the last receiver from committed and send it a status intent themselves.
 */
package com.sysanor.installer

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Robolectric's session, except that commit reports nothing at once: as on Android, the result
 * comes later, with its status extras, through the receiver the app hands in (see [committed]).
 */
@Implements(PackageInstaller.Session::class)
class ReportingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed += statusReceiver
    }

    companion object {
        /**
         * It lives in a companion object, so it is shared across tests, and each test clears it
         * first.
         */
        val committed = mutableListOf<IntentSender>()
    }
}
