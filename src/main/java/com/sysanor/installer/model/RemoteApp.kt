/*
 * Describes a downloadable app entry; stableId joins the trimmed name, file name and URL with
 * pipes.
 */
package com.sysanor.installer.model

data class RemoteApp(
    val name: String,
    val version: String,
    val fileName: String,
    val downloadUrl: String,
    val sha256: String? = null,
    val fileSizeBytes: Long? = null
) {
    val stableId: String =
        "${name.trim()}|${fileName.trim()}|${downloadUrl.trim()}"
}
