package com.sysanor.installer.install

/**
 * One install outcome, keyed by requestId, persisted as JSON and emitted to listeners.
 */
data class PackageInstallResult(
    val requestId: String,
    val appId: String,
    val status: String,
    val message: String?,
    val packageName: String?,
    val isSuccess: Boolean,
    val isCancelled: Boolean
)
