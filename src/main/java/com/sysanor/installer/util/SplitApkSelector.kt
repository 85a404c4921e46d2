/*
 * Picks which APKs of a split bundle to install on this device. Files named "config.*" are sorted
 * by name into ABI, density or language splits. ABI splits for unsupported ABIs and every language
 * split are skipped, while base APKs, density splits and unrecognized configs are selected. The
 * selection is logged and returned as a SplitSelection with duplicate paths removed.
 */
package com.sysanor.installer.util

import android.os.Build
import java.io.File
import java.util.Locale

object SplitApkSelector {

    fun selectCompatibleSplits(apks: List<File>): SplitSelection {
        val baseApks = apks.filterNot { it.name.startsWith("config.", ignoreCase = true) }
        val configApks = apks.filter { it.name.startsWith("config.", ignoreCase = true) }
        // The ABIs are lowercased to match the lowercased split names, and a null array counts as
        // no ABIs, so every ABI split would then be skipped.
        val supportedAbis = (Build.SUPPORTED_ABIS ?: emptyArray()).map { it.lowercase(Locale.ROOT) }

        val selected = mutableListOf<File>()
        selected += baseApks

        val skipped = mutableListOf<File>()
        for (config in configApks) {
            val configName = config.name.lowercase(Locale.ROOT)
            // ABI splits are kept only for supported ABIs; language splits are skipped
            val shouldSkip = when {
                // Device ABIs use hyphens but split names use underscores, so "arm64-v8a" is also
                // tried as "arm64_v8a". The whole name is compared, so "x86" does not take x86_64.
                isAbiSplit(configName) -> configName.removePrefix("config.").removeSuffix(".apk").let { splitAbi ->
                    supportedAbis.none { abi -> splitAbi == abi.replace('-', '_') || splitAbi == abi }
                }
                isDensitySplit(configName) -> false
                isLanguageSplit(configName) -> true
                else -> false
            }
            if (shouldSkip) {
                skipped += config
            } else {
                selected += config
            }
        }

        val unknown = apks.filterNot { it in selected || it in skipped }
        selected += unknown

        AppLog.d("Split selection complete. total=${apks.size}, selected=${selected.size}, skipped=${skipped.size}, supportedAbis=$supportedAbis")
        skipped.take(20).forEach { AppLog.d("Skipped split: ${it.name}") }
        selected.forEach {
            AppLog.d("Selected split: ${it.name}, size=${it.length()}")
        }

        return SplitSelection(
            selected = selected.distinctBy { it.absolutePath },
            skipped = skipped.distinctBy { it.absolutePath }
        )
    }

    private fun isAbiSplit(name: String): Boolean {
        return listOf("arm64_v8a", "armeabi_v7a", "x86_64", "x86").any { name.contains(it) }
    }

    private fun isDensitySplit(name: String): Boolean {
        return listOf("hdpi", "xhdpi", "xxhdpi", "xxxhdpi", "tvdpi", "nodpi", "mdpi").any { name.contains(it) }
    }

    private fun isLanguageSplit(name: String): Boolean {
        // The suffix is the last dot-separated part before ".apk", so "config.en.apk" gives "en"
        // and counts as a language split, while "config.xxhdpi.apk" gives "xxhdpi", which is too
        // long.
        val suffix = name.removeSuffix(".apk").substringAfterLast('.')
        return suffix.length in 2..3 && suffix.all { it in 'a'..'z' }
    }
}
