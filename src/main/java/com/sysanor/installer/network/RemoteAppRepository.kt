/*
 * Downloads a JSON catalog from the first of several URLs that answers, validates it, and adds
 * each accepted app's size from a HEAD request. The list variant runs on the IO dispatcher because
 * fetchSingle blocks on synchronous calls. A 2xx response counts as success even if validation
 * kept no apps. When every source fails, one IOException carries each host's reason.
 */
package com.sysanor.installer.network

import com.sysanor.installer.model.RemoteApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Fetches and validates the remote JSON catalog.
 */
class RemoteAppRepository(
    private val validator: JsonValidator = JsonValidator(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
) {

    suspend fun fetchApps(url: String): FetchResult {
        return fetchApps(listOf(url))
    }

    // Tries each source in order and returns the first one that succeeds.
    suspend fun fetchApps(urls: List<String>): FetchResult = withContext(Dispatchers.IO) {
        val failures = mutableListOf<String>()
        for (url in urls) {
            try {
                // Returning here ends the loop, so a later URL is tried only after an earlier one
                // throws.
                return@withContext fetchSingle(url)
            } catch (e: Exception) {
                failures.add("${hostLabel(url)}: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // An empty URL list reaches this line at once, with nothing after the colon.
        throw IOException("All JSON sources failed: ${failures.joinToString(" | ")}")
    }

    internal fun fetchSingle(url: String): FetchResult {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IOException("HTTP ${resp.code}")
            }
            val body = resp.body?.string() ?: throw IOException("Empty response body")
            val validation = validator.parseAndValidate(body)
            // Size lookups run one after another, one HEAD request per kept app, before this
            // response is closed.
            return FetchResult(
                apps = withRemoteFileSizes(validation.apps),
                warnings = validation.warnings,
                sourceUrl = url
            )
        }
    }

    internal fun hostLabel(url: String): String {
        // Falls back to the full URL when it has no host or cannot be parsed.
        return runCatching { URI(url).host ?: url }.getOrDefault(url)
    }

    // Fills in each app's size from a HEAD request on its download URL.
    private fun withRemoteFileSizes(apps: List<RemoteApp>): List<RemoteApp> {
        return apps.map { app ->
            app.copy(fileSizeBytes = fetchContentLengthOrNull(app.downloadUrl))
        }
    }

    private fun fetchContentLengthOrNull(url: String): Long? {
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // A missing, non-numeric or zero Content-Length gives null; "1048576" gives
                // 1048576.
                response.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0L }
            }
        } catch (_: Exception) {
            // Any error, including an invalid URL, yields null, so a failed size lookup never
            // fails the catalog fetch.
            null
        }
    }
}
