/*
 * Immutable snapshot of the main screen: app rows, sync status text, last successful sync, an
 * optional error, and refresh and busy flags.
 */
package com.sysanor.installer.ui

import com.sysanor.installer.model.UiAppItem

data class MainUiState(
    val items: List<UiAppItem> = emptyList(),
    val syncState: String = "Idle",
    val lastSuccessfulSync: String = "never",
    val errorMessage: String? = null,
    val isRefreshing: Boolean = false,
    val isBusy: Boolean = false
)
