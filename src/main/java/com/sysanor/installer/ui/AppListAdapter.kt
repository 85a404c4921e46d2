/*
 * Shows a list of UiAppItem rows in a RecyclerView, each with name, version/file/size details,
 * source host, status and an action button. The adapter inflates item_app rows, and each holder's
 * bind fills the views and sends clicks on the button or the whole row to the onInstallClick
 * callback given at construction. List updates are diffed by id for identity and by full equality
 * for content, so a change in state or progress rebinds only that row.
 */
package com.sysanor.installer.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.sysanor.installer.R
import com.sysanor.installer.model.AppInstallState
import com.sysanor.installer.model.UiAppItem
import com.sysanor.installer.util.UrlUtils

class AppListAdapter(
    private val onInstallClick: (UiAppItem) -> Unit
) : ListAdapter<UiAppItem, AppListAdapter.AppViewHolder>(DiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view, onInstallClick)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class AppViewHolder(
        itemView: View,
        private val onInstallClick: (UiAppItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.nameText)
        private val detailText: TextView = itemView.findViewById(R.id.detailText)
        private val hostText: TextView = itemView.findViewById(R.id.hostText)
        private val statusText: TextView = itemView.findViewById(R.id.statusText)
        private val button: Button = itemView.findViewById(R.id.installButton)

        fun bind(item: UiAppItem) {
            nameText.text = item.app.name
            detailText.text = "Version ${item.app.version} • ${item.app.fileName} • ${formatSize(item.app.fileSizeBytes)}"
            hostText.text = "Source: ${UrlUtils.host(item.app.downloadUrl)}"
            statusText.text = buildStatusText(item)
            // The button is disabled while downloading or installing, and the row click below
            // checks the same flag, so both click paths are blocked in those states.
            button.isEnabled = item.state != AppInstallState.DOWNLOADING && item.state != AppInstallState.INSTALLING
            // States without their own label fall back on the file extension, matched
            // case-insensitively: "Game.XAPK" shows "Download XAPK".
            button.text = when (item.state) {
                AppInstallState.UPDATE_AVAILABLE -> "Install Update"
                AppInstallState.INSTALLED -> "Reinstall"
                AppInstallState.DOWNLOADING -> "Downloading…"
                AppInstallState.INSTALLING -> "Opening installer…"
                else -> if (item.app.fileName.endsWith(".xapk", ignoreCase = true)) "Download XAPK" else "Download & Install"
            }
            // Listeners are set again on every bind, so a recycled holder calls back with the item
            // it now shows.
            button.setOnClickListener { onInstallClick(item) }
            itemView.setOnClickListener {
                if (button.isEnabled) onInstallClick(item)
            }
        }

        private fun buildStatusText(item: UiAppItem): String {
            // With progressPercent 42 and message "Verifying", this gives label + " (42%) —
            // Verifying"; a null percent or a blank message adds nothing.
            val percent = item.progressPercent?.let { " ($it%)" }.orEmpty()
            val message = item.message?.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
            return item.state.label + percent + message
        }

        private fun formatSize(bytes: Long?): String {
            // Null, zero and negative sizes all show "Size unknown".
            if (bytes == null || bytes <= 0) return "Size unknown"
            val mb = bytes.toDouble() / (1024.0 * 1024.0)
            // 1,572,864 bytes gives "1.5 MB"; 524,288 bytes is under 1 MB and gives "512 KB"
            // through integer division.
            return if (mb >= 1.0) "%.1f MB".format(mb) else "${bytes / 1024} KB"
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<UiAppItem>() {
        /**
         * Rows match by id; any other field change counts as changed content and rebinds that row.
         */
        override fun areItemsTheSame(oldItem: UiAppItem, newItem: UiAppItem): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: UiAppItem, newItem: UiAppItem): Boolean = oldItem == newItem
    }
}
