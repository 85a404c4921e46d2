/*
 * Turns a JSON text into validated RemoteApp records plus warnings, without throwing. Text that
 * fails to parse, or whose root is not an array, yields no apps and one warning. Otherwise each
 * array element is read field by field through getStringOrBlank and checked against an ordered
 * list of rules. A passing entry is kept, trimmed and with its hash lowercased. A failing entry
 * gets one warning naming its index, and these warnings are logged before returning.
 */
package com.sysanor.installer.network

import android.util.Log
import com.sysanor.installer.model.RemoteApp
import com.sysanor.installer.util.FileNameUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI

/**
 * Parses and validates a raw JSON string into a list of [RemoteApp] records.
 *
 * Malformed input never throws. Entries that fail schema validation
 * are logged with a human-readable reason and skipped; the rest are kept.
 */
class JsonValidator {

    fun parseAndValidate(json: String): ValidationResult {
        val warnings = mutableListOf<String>()
        val rootElement: JsonElement = try {
            JsonParser.parseString(json)
        } catch (e: Exception) {
            // Both early returns exit before the logging at the end, so their warning reaches only
            // the caller.
            return ValidationResult(
                apps = emptyList(),
                warnings = listOf("Malformed JSON: ${e.message ?: "unable to parse"}")
            )
        }

        if (!rootElement.isJsonArray) {
            return ValidationResult(
                apps = emptyList(),
                warnings = listOf("Remote JSON is not an array.")
            )
        }

        val apps = mutableListOf<RemoteApp>()
        val array = rootElement.asJsonArray
        array.forEachIndexed { index, element ->
            if (!element.isJsonObject) {
                warnings.add("Entry #$index skipped: not an object.")
                return@forEachIndexed
            }
            val obj = element.asJsonObject
            val name = obj.getStringOrBlank("name")
            val version = obj.getStringOrBlank("version")
            val fileName = obj.getStringOrBlank("file_name")
            val downloadUrl = obj.getStringOrBlank("download_url")
            // A missing, null, non-primitive or blank sha256 becomes null, so the hash is optional
            // and only a present value is format-checked.
            val sha256 = obj.getStringOrBlank("sha256").ifBlank { null }

            val entryPrefix = "Entry #$index skipped"
            // Rules are tried top to bottom and only the first one broken is reported; an entry
            // with a blank name and an http URL gets just the name warning.
            when {
                name.isBlank() -> warnings.add("$entryPrefix: name is blank.")
                version.isBlank() -> warnings.add("$entryPrefix: version is blank.")
                fileName.isBlank() -> warnings.add("$entryPrefix: file_name is blank.")
                // Checks run on the untrimmed value, so "app.apk " with a trailing space fails
                // here even though a kept name would be trimmed.
                !(fileName.endsWith(".apk", ignoreCase = true) || fileName.endsWith(".xapk", ignoreCase = true)) ->
                    warnings.add("$entryPrefix: file_name must end with .apk or .xapk.")
                !FileNameUtils.isSafePackageFileName(fileName) ->
                    warnings.add("$entryPrefix: unsafe file_name.")
                downloadUrl.isBlank() -> warnings.add("$entryPrefix: download_url is blank.")
                !isHttpsUrl(downloadUrl) ->
                    warnings.add("$entryPrefix: download_url must be HTTPS.")
                // Exactly 64 hex digits of either case pass; the kept value is lowercased.
                sha256 != null && !sha256.matches(Regex("^[A-Fa-f0-9]{64}$")) ->
                    warnings.add("$entryPrefix: sha256 must be a 64-character hex string.")
                else -> {
                    apps.add(
                        RemoteApp(
                            name = name.trim(),
                            version = version.trim(),
                            fileName = fileName.trim(),
                            downloadUrl = downloadUrl.trim(),
                            sha256 = sha256?.lowercase()
                        )
                    )
                }
            }
        }

        warnings.forEach { Log.w("JsonValidator", it) }
        return ValidationResult(apps = apps, warnings = warnings)
    }

    /**
     * A string the URI parser rejects, or one with no scheme such as a relative path, returns
     * false.
     */
    private fun isHttpsUrl(value: String): Boolean {
        return try {
            val uri = URI(value)
            uri.scheme.equals("https", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    private fun JsonObject.getStringOrBlank(name: String): String {
        return try {
            if (!has(name)) return ""
            val value = get(name)
            // Numbers and booleans pass as their string form, so a version of 2 reads as "2";
            // objects, arrays and JSON null read as blank.
            if (value.isJsonNull || !value.isJsonPrimitive) return ""
            value.asString ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
