/*
 * Download outcome: the finished file, or an error message.
 */
package com.sysanor.installer.download

import java.io.File

sealed class DownloadResult {
    data class Success(val file: File) : DownloadResult()
    data class Failure(val message: String) : DownloadResult()
}
