/*
 * Pairs a remote app with its install state, progress and message, identified by the app's
 * stableId.
 */
package com.sysanor.installer.model

data class UiAppItem(
    val app: RemoteApp,
    val state: AppInstallState = AppInstallState.NOT_DOWNLOADED,
    val progressPercent: Int? = null,
    val message: String? = null,
    val installedPackageName: String? = null
) {
    val id: String = app.stableId
}
