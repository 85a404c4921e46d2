package com.sysanor.installer.network

import com.sysanor.installer.model.RemoteApp

/**
 * Result of fetching + validating the remote JSON.
 *
 * [apps] is never null but may be empty if no entry passed validation.
 */
data class FetchResult(
    val apps: List<RemoteApp>,
    val warnings: List<String>,
    val sourceUrl: String
)
