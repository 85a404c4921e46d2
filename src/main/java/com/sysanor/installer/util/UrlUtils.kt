/*
 * Returns a URL's host, or "unknown host" when it is missing or unparsable.
 */
package com.sysanor.installer.util

import java.net.URI

object UrlUtils {
    fun host(url: String): String = try {
        URI(url).host ?: "unknown host"
    } catch (e: Exception) {
        "unknown host"
    }
}
