/*
 * Lists the stages an app entry can be in, each paired with a readable label.
 */
package com.sysanor.installer.model

enum class AppInstallState(val label: String) {
    NOT_DOWNLOADED("Not downloaded"),
    DOWNLOADING("Downloading"),
    READY_TO_INSTALL("Ready to install"),
    INSTALLING("Installing"),
    INSTALLED("Installed"),
    UPDATE_AVAILABLE("Update available"),
    FAILED("Failed"),
    INVALID_ENTRY_SKIPPED("Invalid entry skipped")
}
