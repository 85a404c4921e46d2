/*
 * Hosts the app list screen and drives installs: a tap on a list row goes to MainViewModel, whose
 * state updates the sync labels, refresh button and list, and whose events either open the system
 * installer for a single APK or submit split APKs through XapkInstaller. Each request waits in
 * pendingInstall or pendingXapkInstall until the install permission is confirmed, which may take a
 * dialog and a trip through settings. For a single APK, installerWasLaunched records that the
 * installer activity was started, and the next onResume treats that as the end of the flow and
 * deletes the file. Split-APK outcomes arrive later through InstallResultStore, which is drained
 * on each result event and on each resume and forwarded to the view model.
 */
package com.sysanor.installer

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sysanor.installer.install.ApkInstaller
import com.sysanor.installer.install.InstallPermissionHelper
import com.sysanor.installer.install.InstallResultStore
import com.sysanor.installer.install.XapkInstaller
import com.sysanor.installer.ui.AppListAdapter
import com.sysanor.installer.ui.MainEvent
import com.sysanor.installer.ui.MainViewModel
import com.sysanor.installer.util.AppLog
import com.sysanor.installer.util.FileCleanup
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    private val apkInstaller = ApkInstaller()
    private val xapkInstaller = XapkInstaller()
    private lateinit var adapter: AppListAdapter
    private lateinit var syncStateText: TextView
    private lateinit var lastSyncText: TextView
    private lateinit var errorText: TextView
    private lateinit var refreshButton: Button
    /**
     * The request that is waiting for the permission or for the installer to return. Each new
     * request overwrites it, and it lives only in this instance's memory because nothing here
     * saves it in the instance state.
     */
    private var pendingInstall: PendingInstall? = null
    private var pendingXapkInstall: PendingXapkInstall? = null
    /**
     * Set just before startActivity for a single APK, and cleared on failure, on return cleanup
     * and after a split-APK submit. onResume uses it to tell a return from the installer apart
     * from an ordinary resume, such as the first one.
     */
    private var installerWasLaunched: Boolean = false

    /**
     * apk is nullable here, and launchApkInstaller turns a null into a caught error that ends the
     * flow.
     */
    private data class PendingInstall(
        val appId: String,
        val apk: File?,
        val host: String
    )

    /**
     * apkFiles are what gets installed, while cleanupFiles lists what is deleted when the flow
     * fails or the permission is denied.
     */
    private data class PendingXapkInstall(
        val requestId: String,
        val appId: String,
        val apkFiles: List<File>,
        val cleanupFiles: List<File>,
        val host: String
    )

    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        /**
         * The settings screen's result code says nothing about the grant, so the permission is
         * checked again. Launching or denying resumes whichever request is still pending. The
         * launch waits until this activity has resumed from settings, so that onResume does not
         * take the installer as already returned.
         */
        if (InstallPermissionHelper.canRequestPackageInstalls(this)) {
            lifecycleScope.launchWhenResumed { launchPendingInstall() }
        } else {
            denyPendingInstallPermission()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        syncStateText = findViewById(R.id.syncStateText)
        lastSyncText = findViewById(R.id.lastSyncText)
        errorText = findViewById(R.id.errorText)
        refreshButton = findViewById(R.id.refreshButton)
        // observeState disables this button while a refresh or other work is running.
        refreshButton.setOnClickListener { viewModel.refreshApps() }
        // A tap on a row passes the item and this activity to the view model's
        // download-and-prepare step.
        adapter = AppListAdapter { item ->
            viewModel.downloadAndPrepareInstall(this, item)
        }
        findViewById<RecyclerView>(R.id.appsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
            // With no item animator, submitted list updates change rows without animation.
            itemAnimator = null
            isFocusable = true
        }
        // Runs on every creation, including recreation.
        viewModel.cleanStartupFiles(this)
        // The three observers collect only while the activity is at least started, so they begin
        // after onStart and stop at onStop.
        observeState()
        observeEvents()
        observeInstallResults()
        viewModel.loadInitialIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        AppLog.d("MainActivity.onResume installerWasLaunched=$installerWasLaunched pendingApk=${pendingInstall != null} pendingXapk=${pendingXapkInstall != null}")
        // Results recorded while the activity was stopped, when the result collector is not
        // running, are applied here.
        consumeStoredInstallResults()
        // Only the single-APK path leaves installerWasLaunched set, so this ends that flow when
        // the user comes back from the installer, whether they installed or cancelled. Split-APK
        // submits reset the flag at once.
        if (installerWasLaunched && pendingInstall != null) {
            cleanupAfterInstallerReturn("Installer flow finished or was cancelled. Downloaded APK deleted.")
        }
    }

    /**
     * The intent is only logged and is not acted on.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AppLog.d("MainActivity.onNewIntent action=${intent.action} data=${intent.data}")
    }

    private fun observeState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { state ->
                        syncStateText.text = "Sync: ${state.syncState}"
                        lastSyncText.text = "Last successful sync: ${state.lastSuccessfulSync}"
                        // A null or blank message hides the error view.
                        errorText.visibility = if (!state.errorMessage.isNullOrBlank()) View.VISIBLE else View.GONE
                        errorText.text = state.errorMessage ?: ""
                        refreshButton.isEnabled = !state.isRefreshing && !state.isBusy
                        refreshButton.text = if (state.isRefreshing) "Refreshing…" else "Refresh"
                        adapter.submitList(state.items)
                    }
                }
            }
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Each event type maps to one handler, and both install events go into the
                    // permission check and launch path.
                    viewModel.events.collect { event ->
                        when (event) {
                            is MainEvent.OpenInstaller -> handleInstallRequest(event)
                            is MainEvent.InstallXapk -> handleXapkInstallRequest(event)
                            is MainEvent.ToastMessage -> Toast.makeText(this@MainActivity, event.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    private fun observeInstallResults() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    InstallResultStore.events.collect { result ->
                        AppLog.d("MainActivity observed install result requestId=${result.requestId}, appId=${result.appId}, status=${result.status}")
                        // Each result is also kept in the store; draining it here applies it once,
                        // so a later onResume does not apply it again over newer states.
                        consumeStoredInstallResults()
                    }
                }
            }
        }
    }

    private fun consumeStoredInstallResults() {
        // The store drains its stored results and returns them, and each one is forwarded to the
        // view model in the order returned.
        InstallResultStore.consumeStored(this).forEach { result ->
            AppLog.d("MainActivity consumed stored install result requestId=${result.requestId}, appId=${result.appId}, status=${result.status}")
            viewModel.onPackageInstallResult(result)
        }
    }

    private fun handleInstallRequest(event: MainEvent.OpenInstaller) {
        AppLog.d("handleInstallRequest appId=${event.appId}, apk=${event.apk.name}, size=${event.apk.length()}, host=${event.host}")
        // Overwrites any earlier single-APK request and leaves the split-APK field as it is.
        pendingInstall = PendingInstall(
            appId = event.appId,
            apk = event.apk,
            host = event.host
        )
        // If the permission is already granted the installer opens at once; otherwise the request
        // waits on the dialog and the trip through settings.
        if (InstallPermissionHelper.canRequestPackageInstalls(this)) {
            launchApkInstaller(pendingInstall!!)
        } else {
            showInstallPermissionExplanation(pendingInstall!!)
        }
    }

    private fun handleXapkInstallRequest(event: MainEvent.InstallXapk) {
        AppLog.d("handleXapkInstallRequest appId=${event.appId}, apkCount=${event.apkFiles.size}, cleanupCount=${event.cleanupFiles.size}, host=${event.host}, warning=${event.warning}")
        // The warning is shown but does not stop the install.
        event.warning?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        pendingXapkInstall = PendingXapkInstall(
            requestId = event.requestId,
            appId = event.appId,
            apkFiles = event.apkFiles,
            cleanupFiles = event.cleanupFiles,
            host = event.host
        )
        if (InstallPermissionHelper.canRequestPackageInstalls(this)) {
            launchXapkInstaller(pendingXapkInstall!!)
        } else {
            showInstallPermissionExplanation(event.appId)
        }
    }

    private fun showInstallPermissionExplanation(pending: PendingInstall) {
        showInstallPermissionExplanation(pending.appId)
    }

    /**
     * Open Settings leaves the pending request in place so settingsLauncher can resume it, while
     * Not Now and cancelling with back or a tap outside deny it. Choosing Open Settings dismisses
     * the dialog without cancelling it, so the cancel listener does not also deny.
     */
    private fun showInstallPermissionExplanation(appId: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.install_permission_title)
            .setMessage(getString(R.string.install_permission_message))
            .setPositiveButton("Open Settings") { _, _ ->
                settingsLauncher.launch(InstallPermissionHelper.settingsIntent(this))
            }
            .setNegativeButton("Not Now") { _, _ -> denyPendingInstallPermission(appId) }
            .setOnCancelListener { denyPendingInstallPermission(appId) }
            .show()
    }

    /**
     * Deletes the files of both pending requests and clears both, reporting the denial for one app
     * id. That id is the override when one is given, as the dialog does, else the APK request's
     * id, else the split-APK request's id. With nothing pending and no override it returns early
     * and reports nothing.
     */
    private fun denyPendingInstallPermission(appIdOverride: String? = null) {
        // The pending requests are captured before the fields are cleared below, so the deletion
        // coroutine still sees their files.
        val apkPending = pendingInstall
        val xapkPending = pendingXapkInstall
        lifecycleScope.launch {
            apkPending?.apk?.let { FileCleanup.deleteQuietly(it) }
            xapkPending?.cleanupFiles?.forEach { FileCleanup.deleteQuietly(it) }
        }
        val appId = appIdOverride ?: apkPending?.appId ?: xapkPending?.appId ?: return
        viewModel.markPermissionDenied(appId)
        pendingInstall = null
        pendingXapkInstall = null
    }

    private fun launchPendingInstall() {
        // A single-APK request wins when both are set, and the return keeps the split-APK request
        // waiting.
        pendingInstall?.let { launchApkInstaller(it); return }
        pendingXapkInstall?.let { launchXapkInstaller(it) }
    }

    private fun launchApkInstaller(pending: PendingInstall) {
        try {
            // A null APK throws here and takes the catch path like any other launch failure.
            val apk = pending.apk ?: error("Downloaded APK is missing.")
            AppLog.d("launchApkInstaller appId=${pending.appId}, apk=${apk.name}, size=${apk.length()}")
            val intent = apkInstaller.buildInstallIntent(this, apk)
            // Set before startActivity so the next onResume sees the return. The catch resets it
            // if startActivity throws, for example when no activity handles the intent.
            installerWasLaunched = true
            startActivity(intent)
        } catch (e: Exception) {
            AppLog.e("launchApkInstaller failed appId=${pending.appId}", e)
            installerWasLaunched = false
            // The file is removed and the app is reported with the exception message, or with a
            // default text when the message is null.
            lifecycleScope.launch { FileCleanup.deleteQuietly(pending.apk) }
            viewModel.markInstallFlowReturned(pending.appId, e.message ?: "Unable to open Android installer.")
            pendingInstall = null
        }
    }

    private fun launchXapkInstaller(pending: PendingXapkInstall) {
        try {
            AppLog.d("launchXapkInstaller appId=${pending.appId}, apkCount=${pending.apkFiles.size}")
            // The split files and the cleanup list are handed to the installer, and on success
            // nothing is deleted here.
            xapkInstaller.installSplitApks(
                context = this,
                appId = pending.appId,
                requestId = pending.requestId,
                apkFiles = pending.apkFiles,
                cleanupFiles = pending.cleanupFiles
            )
            // No installer activity opens for a session, so onResume has no return to handle.
            installerWasLaunched = false
            // This status is interim, because the final outcome reaches the view model later
            // through InstallResultStore.
            viewModel.markInstallFlowReturned(pending.appId, "Install submitted to Android. Waiting for final result…")
            pendingXapkInstall = null
        } catch (e: Exception) {
            AppLog.e("launchXapkInstaller failed appId=${pending.appId}", e)
            installerWasLaunched = false
            lifecycleScope.launch { pending.cleanupFiles.forEach { FileCleanup.deleteQuietly(it) } }
            viewModel.markInstallFlowReturned(pending.appId, e.message ?: "Unable to install XAPK.")
            pendingXapkInstall = null
        }
    }

    /**
     * Called from onResume when a single-APK flow returns, though it also sweeps a split-APK
     * request if one is pending. The flag is reset first so later resumes do not repeat the
     * cleanup. The app id comes from the APK request, else from the split-APK one, and with
     * neither there is nothing to report.
     */
    private fun cleanupAfterInstallerReturn(message: String) {
        val apkPending = pendingInstall
        val xapkPending = pendingXapkInstall
        AppLog.d("cleanupAfterInstallerReturn message=$message pendingApk=${apkPending != null} pendingXapk=${xapkPending != null}")
        installerWasLaunched = false
        lifecycleScope.launch {
            apkPending?.apk?.let { FileCleanup.deleteQuietly(it) }
            xapkPending?.cleanupFiles?.forEach { FileCleanup.deleteQuietly(it) }
        }
        val appId = apkPending?.appId ?: xapkPending?.appId ?: return
        viewModel.markInstallFlowReturned(appId, message)
        pendingInstall = null
        pendingXapkInstall = null
    }
}
