package com.sysanor.installer.network

import com.sysanor.installer.model.RemoteApp

/**
 * Entries that passed validation, plus a human-readable warning for each skipped entry.
 */
data class ValidationResult(
    val apps: List<RemoteApp>,
    val warnings: List<String>
)
