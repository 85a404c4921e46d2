/*
 * Holds the split APKs chosen for install and those left out.
 */
package com.sysanor.installer.util

import java.io.File

data class SplitSelection(
    val selected: List<File>,
    val skipped: List<File>
)
