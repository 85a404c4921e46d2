/*
 * Drives an installer screen: it fetches a remote app catalog into a list of items, downloads a
 * chosen package, checks and prepares it, then asks the screen to open the platform installer and
 * records the outcome. All screen state lives in one state flow, and its isBusy flag lets only one
 * download-or-install flow run at a time. One-shot requests go to the screen through a buffered
 * event channel. A flow ends either in FAILED with isBusy cleared, or in an OpenInstaller or
 * InstallXapk event that leaves isBusy set until the screen calls markInstallFlowReturned,
 * markPermissionDenied or onPackageInstallResult.
 */
package com.sysanor.installer.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.installer.download.ApkDownloader
import com.sysanor.installer.download.DownloadResult
import com.sysanor.installer.install.PackageInstallResult
import com.sysanor.installer.model.AppInstallState
import com.sysanor.installer.model.RemoteApp
import com.sysanor.installer.model.UiAppItem
import com.sysanor.installer.network.RemoteAppRepository
import com.sysanor.installer.util.ApkFileValidator
import com.sysanor.installer.util.ApkMetadataReader
import com.sysanor.installer.util.ApkMetadataReader.longVersionCodeCompat
import com.sysanor.installer.util.AppLog
import com.sysanor.installer.util.FileCleanup
import com.sysanor.installer.util.HashVerifier
import com.sysanor.installer.util.SplitApkSelector
import com.sysanor.installer.util.UrlUtils
import com.sysanor.installer.util.XapkExtractor
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: RemoteAppRepository = RemoteAppRepository(),
    private val downloader: ApkDownloader = ApkDownloader()
) : ViewModel() {

    // The setting sysanor.catalog.urls (comma-separated) replaces the built-in sources when set.
    private val remoteJsonUrls = System.getProperty("sysanor.catalog.urls")?.split(",")?.map { it.trim() } ?: listOf(
        "https://raw.githubusercontent.com/example-owner/example-repo/refs/heads/main/data.json",
        "https://raw.githack.com/example-owner/example-repo/main/data.json",
        "https://cdn.jsdelivr.net/gh/example-owner/example-repo@main/data.json",
        "https://cdn.statically.io/gh/example-owner/example-repo@main/data.json"
    )

    /**
     * The single source of truth for the screen; every change goes through update so concurrent
     * writers never lose each other's fields.
     */
    private val _uiState = MutableStateFlow(MainUiState(syncState = "Waiting to sync"))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // A channel keeps each event until the screen collects it, so one sent while the screen is
    // stopped, such as the installer request at the end of a download, is not lost.
    private val _events = Channel<MainEvent>(Channel.BUFFERED)
    val events: Flow<MainEvent> = _events.receiveAsFlow()

    /**
     * The locale is read once, when the view model is built, so later locale changes do not affect
     * the shown sync time.
     */
    private val timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault())

    /**
     * Set only after a fetch succeeds, so a failed first load leaves it false and
     * loadInitialIfNeeded will try again on its next call.
     */
    private var hasLoadedOnce = false
    /**
     * Held so that a second refresh request while one is in flight is ignored rather than starting
     * a parallel fetch.
     */
    private var fetchJob: Job? = null

    /**
     * Cleans leftover downloaded APK files in the background.
     */
    fun cleanStartupFiles(context: Context) {
        viewModelScope.launch {
            // The application context is passed so the background cleanup does not keep a
            // reference to the calling screen.
            FileCleanup.cleanOldApks(context.applicationContext)
        }
    }

    /**
     * Loads the app list once if it has not been loaded yet.
     */
    fun loadInitialIfNeeded() {
        if (!hasLoadedOnce) {
            refreshApps()
        }
    }

    fun refreshApps() {
        fetchOnceIfAllowed(manual = true)
    }

    private fun fetchOnceIfAllowed(manual: Boolean) {
        // An in-flight fetch silently absorbs further calls, even manual ones; no toast is shown
        // in that case.
        if (fetchJob?.isActive == true) return
        // Refreshing is refused while a flow runs because the item being processed could disappear
        // from the new list, and later setItemState calls for its id would then match nothing.
        if (_uiState.value.isBusy) {
            if (manual) {
                viewModelScope.launch {
                    // send is a suspending call, so it needs its own coroutine from this
                    // non-suspending method.
                    _events.send(MainEvent.ToastMessage("Please wait until the current download or install flow is done."))
                }
            }
            return
        }

        fetchJob = viewModelScope.launch {
            // Clearing errorMessage here stops warnings or errors from an earlier sync from
            // showing during this one.
            _uiState.update {
                it.copy(
                    syncState = "Refreshing app list…",
                    errorMessage = null,
                    isRefreshing = true
                )
            }

            try {
                val result = repository.fetchApps(remoteJsonUrls)
                hasLoadedOnce = true

                // Existing items are kept by id, with their state, progress, message and installed
                // package, and only their app data is replaced. For example, old items A
                // (INSTALLED) and B with a new catalog of A and C give A still INSTALLED with the
                // new data, C as a fresh item, and B dropped.
                val oldItemsById = _uiState.value.items.associateBy { it.id }
                val newItems = result.apps.map { app ->
                    oldItemsById[app.stableId]?.copy(app = app) ?: UiAppItem(app)
                }

                // The plural depends on the count: 1 gives "Synced 1 valid app from …", and 3
                // gives "Synced 3 valid apps …". Catalog warnings are still surfaced through
                // errorMessage even on success, joined one per line.
                _uiState.update {
                    it.copy(
                        items = newItems,
                        isRefreshing = false,
                        syncState = "Synced ${newItems.size} valid app${if (newItems.size == 1) "" else "s"} from ${UrlUtils.host(result.sourceUrl)}",
                        errorMessage = result.warnings.takeIf { warnings -> warnings.isNotEmpty() }?.joinToString(separator = "\n"),
                        lastSuccessfulSync = timeFormatter.format(Date())
                    )
                }
            } catch (error: Exception) {
                // items and lastSuccessfulSync are left untouched, so the previous list and its
                // time stay visible after a failure.
                _uiState.update {
                    it.copy(
                        isRefreshing = false,
                        syncState = "Sync failed; showing last successful list",
                        errorMessage = error.message ?: "Unable to fetch remote JSON."
                    )
                }
            }
        }
    }

    fun downloadAndPrepareInstall(context: Context, item: UiAppItem) {
        // The application context is used for the whole download so the long-running work does not
        // hold on to the calling screen.
        val appContext = context.applicationContext
        AppLog.d("downloadAndPrepareInstall clicked. id=${item.id}, file=${item.app.fileName}, state=${item.state}, busy=${_uiState.value.isBusy}")

        // viewModelScope runs on the immediate main dispatcher, so the launched block reaches
        // setBusy(true) before this method returns, and a second click sees isBusy already set.
        if (_uiState.value.isBusy) {
            viewModelScope.launch {
                _events.send(MainEvent.ToastMessage("Please wait until the current download or install flow is done."))
            }
            return
        }

        // A per-item guard on top of the global busy flag.
        if (item.state == AppInstallState.DOWNLOADING || item.state == AppInstallState.INSTALLING) return

        viewModelScope.launch {
            setBusy(true)
            setItemState(item.id, AppInstallState.DOWNLOADING, progress = 0, message = "Starting download")

            // onProgress is called with a percentage, and each call rewrites the item's state,
            // progress and message.
            when (val result = downloader.download(
                context = appContext,
                app = item.app,
                onProgress = { progress ->
                    setItemState(
                        appId = item.id,
                        state = AppInstallState.DOWNLOADING,
                        progress = progress,
                        message = "Downloading $progress%"
                    )
                }
            )) {
                is DownloadResult.Success -> {
                    AppLog.d("Download success. file=${result.file.name}, size=${result.file.length()}, path=${result.file.absolutePath}")
                    // isBusy stays set here; the prepare step is responsible for clearing it or
                    // for handing off to the installer.
                    prepareDownloadedPackage(appContext, item.app, result.file)
                }
                is DownloadResult.Failure -> {
                    AppLog.w("Download failed. file=${item.app.fileName}, message=${result.message}")
                    // A failed download clears busy at once and also shows its message as a toast.
                    setItemState(item.id, AppInstallState.FAILED, message = result.message)
                    setBusy(false)
                    _events.send(MainEvent.ToastMessage(result.message))
                }
            }
        }
    }

    private suspend fun prepareDownloadedPackage(context: Context, app: RemoteApp, file: File) {
        AppLog.d("Preparing downloaded package. file=${file.name}, size=${file.length()}")

        // The extension check ignores case, so "App.XAPK" goes the XAPK way and every other name
        // is treated as a plain APK.
        if (file.name.endsWith(".xapk", ignoreCase = true)) {
            prepareDownloadedXapk(context, app, file)
        } else {
            prepareDownloadedApk(context, app, file)
        }
    }

    private suspend fun prepareDownloadedXapk(context: Context, app: RemoteApp, file: File) {
        try {
            AppLog.d("Preparing XAPK. file=${file.name}")
            // Extraction runs before the hash check, and the hash is computed on the original
            // archive, so both the archive and the extraction directory are removed on a mismatch.
            val extracted = XapkExtractor.extractApks(context, file)

            val expectedSha = app.sha256
            // A catalog entry without a sha256 skips verification entirely.
            if (expectedSha != null && !HashVerifier.verifySha256(file, expectedSha)) {
                FileCleanup.deleteQuietly(file)
                FileCleanup.deleteQuietly(extracted.extractionDir)
                setItemState(app.stableId, AppInstallState.FAILED, message = "SHA-256 verification failed. XAPK deleted.")
                setBusy(false)
                return
            }

            // INSTALLING is shown before the splits are chosen; if none fit, the state is
            // overwritten with FAILED just below.
            setItemState(
                appId = app.stableId,
                state = AppInstallState.INSTALLING,
                progress = 100,
                message = "Opening Android split APK installer"
            )

            val selection = SplitApkSelector.selectCompatibleSplits(extracted.apkFiles)
            if (selection.selected.isEmpty()) {
                FileCleanup.deleteQuietly(file)
                FileCleanup.deleteQuietly(extracted.extractionDir)
                setItemState(app.stableId, AppInstallState.FAILED, message = "No compatible APK splits found in XAPK.")
                setBusy(false)
                return
            }

            AppLog.d("Emitting InstallXapk event. appId=${app.stableId}, selectedApkCount=${selection.selected.size}, skippedApkCount=${selection.skipped.size}")
            // The request id is fresh for each event. cleanupFiles names the archive and its
            // extraction directory, and warning is null when no entries were skipped as
            // unsupported.
            _events.send(
                MainEvent.InstallXapk(
                    requestId = UUID.randomUUID().toString(),
                    appId = app.stableId,
                    apkFiles = selection.selected,
                    cleanupFiles = listOf(file, extracted.extractionDir),
                    host = UrlUtils.host(app.downloadUrl),
                    warning = extracted.unsupportedEntries
                        .takeIf { it.isNotEmpty() }
                        ?.joinToString(prefix = "Unsupported XAPK entries ignored: ")
                )
            )
        } catch (error: Exception) {
            AppLog.e("Preparing XAPK failed. file=${file.name}", error)
            FileCleanup.deleteQuietly(file)
            // Clearing busy lets the user start another flow after any exception in extraction,
            // hashing or selection.
            setItemState(app.stableId, AppInstallState.FAILED, message = error.message ?: "Unable to process XAPK.")
            setBusy(false)
        }
    }

    private suspend fun prepareDownloadedApk(context: Context, app: RemoteApp, file: File) {
        AppLog.d("Preparing APK. file=${file.name}, size=${file.length()}")

        // The cheap structural check runs before the hash, so a non-archive response is rejected
        // without reading it fully for SHA-256.
        if (!ApkFileValidator.isLikelyApk(file)) {
            FileCleanup.deleteQuietly(file)
            setItemState(app.stableId, AppInstallState.FAILED, message = "Downloaded file is not a valid APK archive. It was deleted.")
            setBusy(false)
            return
        }

        val expectedSha = app.sha256
        if (expectedSha != null && !HashVerifier.verifySha256(file, expectedSha)) {
            FileCleanup.deleteQuietly(file)
            setItemState(app.stableId, AppInstallState.FAILED, message = "SHA-256 verification failed. File deleted.")
            setBusy(false)
            return
        }

        // Unreadable metadata is not fatal; the file still goes to the installer, just without
        // package or version details.
        val metadata = ApkMetadataReader.read(context, file)
        val installedPackage = metadata?.let { ApkMetadataReader.installedInfo(context, it.packageName) }
        // Chooses an interim state and the message for the next step: no metadata or no installed
        // copy means READY_TO_INSTALL; installed version 42 with download 42 means INSTALLED;
        // installed 41 with download 42 means UPDATE_AVAILABLE.
        val message = when {
            metadata == null -> {
                setItemState(
                    appId = app.stableId,
                    state = AppInstallState.READY_TO_INSTALL,
                    progress = 100,
                    message = "Ready to open Android installer"
                )
                "Ready to open Android installer"
            }
            installedPackage == null -> {
                setItemState(
                    appId = app.stableId,
                    state = AppInstallState.READY_TO_INSTALL,
                    progress = 100,
                    message = "Ready: ${metadata.packageName}",
                    installedPackageName = metadata.packageName
                )
                "Ready: ${metadata.packageName}"
            }
            installedPackage.longVersionCodeCompat() >= metadata.versionCode -> {
                setItemState(
                    appId = app.stableId,
                    state = AppInstallState.INSTALLED,
                    message = "Installed package ${metadata.packageName}; press OK to reinstall.",
                    installedPackageName = metadata.packageName
                )
                "Installed package ${metadata.packageName}; installer can reinstall if you continue."
            }
            else -> {
                setItemState(
                    appId = app.stableId,
                    state = AppInstallState.UPDATE_AVAILABLE,
                    message = "Update available for ${metadata.packageName}.",
                    installedPackageName = metadata.packageName
                )
                "Update available for ${metadata.packageName}."
            }
        }

        // This overwrites the interim state chosen above within the same call, but
        // installedPackageName survives because a null argument keeps the earlier value.
        setItemState(
            appId = app.stableId,
            state = AppInstallState.INSTALLING,
            progress = 100,
            message = message
        )

        // isBusy is left set; one of the three result callbacks below must clear it.
        _events.send(MainEvent.OpenInstaller(appId = app.stableId, apk = file, host = UrlUtils.host(app.downloadUrl)))
    }

    /**
     * Used when the installer screen returns without a definite result, so the item goes back to
     * NOT_DOWNLOADED and can be selected again.
     */
    fun markInstallFlowReturned(appId: String, message: String) {
        setItemState(
            appId = appId,
            state = AppInstallState.NOT_DOWNLOADED,
            message = message
        )
        setBusy(false)
    }

    fun markPermissionDenied(appId: String) {
        setItemState(
            appId = appId,
            state = AppInstallState.FAILED,
            message = "Install permission was not granted. Select the app again to retry."
        )
        setBusy(false)
    }

    fun onPackageInstallResult(result: PackageInstallResult) {
        // Success takes precedence over cancellation, and anything else counts as failure.
        val state = when {
            result.isSuccess -> AppInstallState.INSTALLED
            result.isCancelled -> AppInstallState.NOT_DOWNLOADED
            else -> AppInstallState.FAILED
        }

        val message = when {
            // A null package name gives "Installed successfully."; otherwise the name follows
            // after a colon.
            result.isSuccess -> "Installed successfully${result.packageName?.let { ": $it" }.orEmpty()}."
            result.isCancelled -> "Installation cancelled by user."
            else -> "Install failed: ${result.message ?: result.status}."
        }

        AppLog.d("ViewModel handling package install result. appId=${result.appId}, state=$state, message=$message")
        // A null packageName in the result keeps any package name already recorded for the item.
        setItemState(
            appId = result.appId,
            state = state,
            message = message,
            installedPackageName = result.packageName
        )
        setBusy(false)
    }

    private fun setBusy(isBusy: Boolean) {
        _uiState.update { it.copy(isBusy = isBusy) }
    }

    private fun setItemState(
        appId: String,
        state: AppInstallState,
        progress: Int? = null,
        message: String? = null,
        installedPackageName: String? = null
    ) {
        // Each call replaces state, progress and message together, so omitted progress or message
        // are reset to null rather than kept. An appId with no matching item leaves the list
        // unchanged.
        _uiState.update { current ->
            current.copy(
                items = current.items.map { item ->
                    if (item.id == appId) {
                        item.copy(
                            state = state,
                            progressPercent = progress,
                            message = message,
                            installedPackageName = installedPackageName ?: item.installedPackageName
                        )
                    } else {
                        item
                    }
                }
            )
        }
    }
}
