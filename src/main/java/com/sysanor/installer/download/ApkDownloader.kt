/*
 * Downloads an app's APK over HTTP into the app's APK directory, checks it against an expected
 * SHA-256 when one is given, and returns a DownloadResult instead of throwing. download runs on
 * the IO dispatcher and uses a shared key set to refuse a second concurrent download of the same
 * app. It reuses an existing file whose hash already matches. Otherwise it streams into a ".part"
 * file and moves that onto the final name only after the hash check passes. Progress callbacks are
 * always posted on the main dispatcher, and caught exceptions become Failure results.
 */
package com.sysanor.installer.download

import android.content.Context

import com.sysanor.installer.model.RemoteApp
import com.sysanor.installer.util.AppLog
import com.sysanor.installer.util.FileCleanup
import com.sysanor.installer.util.HashVerifier

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client waits up to 15 s to connect and 90 s between reads; callers may inject their
 * own client.
 */
class ApkDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Holds the stableId of every download in progress; the concurrent key set makes add and
     * remove atomic across callers on different threads.
     */
    private val activeDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    suspend fun download(
        context: Context,
        app: RemoteApp,
        onProgress: (Int) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        // add returns false when the id is already present, so the second caller fails at once.
        // This return sits before the try, so the finally block does not remove the first caller's
        // key.
        if (!activeDownloads.add(app.stableId)) {
            AppLog.w("Download skipped because active for ${app.name}")
            return@withContext DownloadResult.Failure("${app.name} is already downloading")
        }
        AppLog.d("Download start app=${app.name}, version=${app.version}, url=${app.downloadUrl}")
        try {
            val apkDir = FileCleanup.apkDir(context)
            val target = File(apkDir, app.fileName)
            // Bytes go to a sibling file, e.g. "app.apk" becomes "app.apk.part", so a half-written
            // download never sits under the final name.
            val tempFile = File(apkDir, "${target.name}.part")
            val targetSha256 = app.sha256.normalizedHash()
            // A cache hit needs a non-blank expected hash; without one, an existing file is
            // downloaded again every time.
            if (!targetSha256.isNullOrBlank()
                && target.exists()
                && target.sha256() == targetSha256
            ) {
                AppLog.d("Download cache hit app=${app.name}, target=${target.path}, size=${target.length()}, sha256=$targetSha256")
                withContext(Dispatchers.Main) { onProgress(100) }
                return@withContext DownloadResult.Success(target)
            }
            // Clears any leftover partial file from an earlier attempt before writing.
            tempFile.delete()

            val request = Request.Builder().url(app.downloadUrl).build()
            // execute blocks, which is acceptable on the IO dispatcher; use closes the response on
            // every return path.
            client.newCall(request).execute().use { response ->
                AppLog.d("Download response app=${app.name}, code=${response.code}, contentLength=${response.body?.contentLength()}")
                if (!response.isSuccessful) {
                    return@withContext DownloadResult.Failure("HTTP ${response.code} for ${app.name}")
                }
                val input = response.body?.byteStream()
                    ?: return@withContext DownloadResult.Failure("Empty response for ${app.name}")
                // contentLength is -1 when the server sends no length.
                val total = response.body?.contentLength() ?: -1L
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    var lastProgress = -1

                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        copied += read

                        // Progress is computed only when the length is known; otherwise the caller
                        // sees only the final 100.
                        if (total > 0L) {
                            // For example, 250,000 of 1,000,000 bytes gives 25. coerceIn caps the
                            // value at 100 if the body runs longer than the header says.
                            val progress = ((copied * 100L) / total).toInt().coerceIn(0, 100)
                            // Throttles callbacks to steps of at least 2 points. With lastProgress
                            // at 24, a value of 25 is skipped and 26 is posted; 100 always passes.
                            if (progress >= lastProgress + 2 || progress == 100) {
                                lastProgress = progress
                                withContext(Dispatchers.Main) { onProgress(progress) }
                            }
                        }
                    }
                    // Sent after the loop even for unknown lengths, so 100 may be reported twice.
                    withContext(Dispatchers.Main) { onProgress(100) }
                    AppLog.d("Download copied app=${app.name}, temp=${tempFile.path}, bytes=$copied, headerLength=$total")
                }

                val tempSha256 = tempFile.sha256()
                AppLog.d("Download temp hash app=${app.name}, size=${tempFile.length()}, sha256=$tempSha256")

                // When no expected hash was given, any downloaded content is accepted.
                if (targetSha256 != null && tempSha256 != targetSha256) {
                    tempFile.delete()
                    return@withContext DownloadResult.Failure(
                        "SHA-256 mismatch for ${app.name}: expected=$targetSha256 actual=$tempSha256"
                    )
                }

                // The old file is removed first because renameTo can fail when the destination
                // exists; the temp file is discarded on either failure.
                if (target.exists() && !target.delete()) {
                    tempFile.delete()
                    return@withContext DownloadResult.Failure("Could not replace ${target.name}")
                }
                if (!tempFile.renameTo(target)) {
                    tempFile.delete()
                    return@withContext DownloadResult.Failure("Could not finalize ${target.name}")
                }
                AppLog.d("Download success app=${app.name}, apk=${target.path}, size=${target.length()}, sha256=$tempSha256")
                DownloadResult.Success(target)
            }
        } catch (security: SecurityException) {
            // Caught before the general Exception so storage permission problems get their own
            // message.
            DownloadResult.Failure("Could not write APK cache: ${security.message}")
        } catch (cause: Exception) {
            DownloadResult.Failure(cause.message ?: "Download failed")
        } finally {
            // Frees the id on every path after the guard, so the same app can be downloaded again.
            activeDownloads.remove(app.stableId)
        }
    }
}

/** The expected hash trimmed and lower-cased, or null when it is missing or blank. */
private fun String?.normalizedHash(): String? = this?.trim()?.lowercase()?.ifBlank { null }

/**
 * The hex string is compared as returned against the trimmed, lower-cased expected value.
 */
private fun File.sha256(): String = HashVerifier.sha256Hex(this)
