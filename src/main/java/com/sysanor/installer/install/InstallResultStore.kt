/*
 * Delivers install results two ways. Each result is emitted on a SharedFlow for live collectors.
 * It is also persisted in SharedPreferences, so results that arrive with nobody listening can be
 * read later through consumeStored, which returns them all and clears them. Each result is stored
 * as a JSON string under "result_" plus its requestId, and the set of ids is kept under "ids".
 */
package com.sysanor.installer.install

import android.content.Context

import com.sysanor.installer.util.AppLog

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.json.JSONObject

object InstallResultStore {
    private const val PREFS = "install_results"
    private const val KEY_IDS = "ids"
    private const val KEY_PREFIX = "result_"
    /**
     * There is no replay, and the 16-slot buffer lets tryEmit return without suspending. When the
     * buffer is full, or nobody collects, the event is missed on the flow but remains in
     * preferences.
     */
    private val _events = MutableSharedFlow<PackageInstallResult>(extraBufferCapacity = 16)
    val events: SharedFlow<PackageInstallResult> = _events.asSharedFlow()

    fun record(context: Context, result: PackageInstallResult) {
        AppLog.d(
            "InstallResultStore.record requestId=${result.requestId}, " +
                "appId=${result.appId}, status=${result.status}, " +
                "message=${result.message}"
        )
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The set is copied because the one returned by getStringSet must not be modified.
        val ids = preferences.getStringSet(KEY_IDS, emptySet()).orEmpty().toMutableSet()
        // Recording the same requestId again overwrites its earlier JSON.
        ids += result.requestId
        preferences.edit()
            .putStringSet(KEY_IDS, ids)
            .putString(KEY_PREFIX + result.requestId, result.toJson().toString())
            .apply()
        _events.tryEmit(result)
    }

    fun consumeStored(context: Context): List<PackageInstallResult> {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ids = preferences.getStringSet(KEY_IDS, emptySet()).orEmpty()
        if (ids.isEmpty()) return emptyList()
        // Entries that are missing or fail to parse are skipped but still removed below.
        val results = ids.mapNotNull { id ->
            preferences.getString(KEY_PREFIX + id, null)
                ?.let { runCatching { JSONObject(it).toResult() }.getOrNull() }
        }
        // Removes the id set and every listed entry, so each stored result is returned at most
        // once.
        val editor = preferences.edit().remove(KEY_IDS)
        ids.forEach { editor.remove(KEY_PREFIX + it) }
        editor.apply()
        AppLog.d("InstallResultStore.consumeStored count=${results.size}")
        return results
    }

    private fun PackageInstallResult.toJson(): JSONObject =
        JSONObject()
            .put("requestId", requestId)
            .put("appId", appId)
            .put("status", status)
            .put("message", message)
            .put("packageName", packageName)
            .put("isSuccess", isSuccess)
            .put("isCancelled", isCancelled)

    private fun JSONObject.toResult(): PackageInstallResult =
        PackageInstallResult(
            requestId = getString("requestId"),
            appId = getString("appId"),
            status = getString("status"),
            message = optString("message").takeUnless { it.isBlank() || it == "null" },
            packageName = optString("packageName").takeUnless { it.isBlank() || it == "null" },
            isSuccess = optBoolean("isSuccess"),
            isCancelled = optBoolean("isCancelled")
        )
}
