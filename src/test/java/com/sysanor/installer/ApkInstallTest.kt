/*
 * These Robolectric tests cover the single-APK path. Tapping a row downloads the file from the
 * HttpsStandIn server, checks it and starts ACTION_INSTALL_PACKAGE through the app's FileProvider.
 * Coming back to the screen then deletes the APK and resets the row. Other cases cover a download
 * that ends while the activity is stopped, how the installed version code changes the row text,
 * and failed downloads that must leave no file. Each test drives the real MainActivity through
 * Screen and polls with waitUntil, because downloads run off the main looper.
 */
package com.sysanor.installer

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.lifecycle.ViewModelProvider
import com.sysanor.installer.model.AppInstallState
import com.sysanor.installer.ui.MainViewModel
import com.sysanor.installer.util.HashVerifier
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.HttpsStandIn

@RunWith(RobolectricTestRunner::class)
class ApkInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the folder the app downloads into. The tests look at it directly to see files appear
     * and vanish.
     */
    private val apkDir = File(app.cacheDir, "apks")

    /**
     * Grants the install permission for every test here so the explanation dialog never shows.
     * InstallPermissionTest covers the refused case.
     */
    @Before
    fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    @Test
    fun `an APK row downloads, is checked and opens Android's installer, and the file goes on return`() {
        // serveSample serves the two-row sample catalog, which is why each first sync waits for
        // exactly two rows.
        HttpsStandIn().start().serveSample().use { standIn ->
            val controller = Screen.launch(standIn.url("/data.json"))
            val screen = Screen(controller.get())
            screen.waitUntil("the first sync") { screen.rows.size == 2 }

            screen.row("Sample Player").tap()
            // Peeking leaves the intent queued, so the lines below can still take it with
            // nextStartedActivity.
            screen.waitUntil("the installer") { shadowOf(controller.get()).peekNextStartedActivity() != null }

            val intent = shadowOf(controller.get()).nextStartedActivity
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
            // The APK is handed over as a content URI under the app's fileprovider authority with
            // read permission granted, not as a file path.
            assertEquals("content://com.sysanor.installer.fileprovider/apks/sample-player.apk", intent.data.toString())
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val apk = File(apkDir, "sample-player.apk")
            assertTrue(apk.exists())
            // While the installer is open the row stays Installing, with 100% from the finished
            // download and the package check's message after the dash.
            screen.waitUntil("the row to say installing") { screen.row("Sample Player").status.startsWith("Installing") }
            assertEquals("Installing (100%) — Ready: org.example.sample", screen.row("Sample Player").status)
            assertEquals("Opening installer…", screen.row("Sample Player").button)
            // Refresh stays disabled for as long as an install flow is running.
            assertFalse(screen.refresh.isEnabled)

            // A second tap during the flow starts nothing and only shows the wait toast.
            screen.row("Sample Split Game").tap()
            Screen.idle()
            assertEquals("Please wait until the current download or install flow is done.", ShadowToast.getTextOfLatestToast())

            // Stopping and resuming the activity counts as the installer's return. The app then
            // deletes the APK and resets the row to Not downloaded with the finished-or-cancelled
            // note.
            controller.pause().stop().restart().resume()
            screen.waitUntil("the return") { !apk.exists() && screen.row("Sample Player").status.startsWith("Not downloaded") }
            assertEquals(
                "Not downloaded — Installer flow finished or was cancelled. Downloaded APK deleted.",
                screen.row("Sample Player").status
            )
        }
    }

    @Test
    fun `a download that ends while the screen is away opens the installer when it comes back`() {
        HttpsStandIn().start().serveSample().use { standIn ->
            val controller = Screen.launch(standIn.url("/data.json"))
            val screen = Screen(controller.get())
            screen.waitUntil("the first sync") { screen.rows.size == 2 }

            // The delay keeps the download running when the activity is stopped on the next lines.
            standIn.delayMillis = 300
            screen.row("Sample Player").tap()
            controller.pause().stop()
            // The ViewModel outlives the stopped activity, so its uiState shows the download
            // reaching INSTALLING even though no row is drawn.
            val viewModel = ViewModelProvider(controller.get())[MainViewModel::class.java]
            screen.waitUntil("the download") { viewModel.uiState.value.items.any { it.state == AppInstallState.INSTALLING } }
            // The installer starts only after the activity comes back, so the wait for a started
            // activity comes after resume.
            controller.restart().resume()
            screen.waitUntil("the installer") { shadowOf(controller.get()).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(controller.get()).nextStartedActivity.action)
        }
    }

    @Test
    fun `the installed version decides what the row says before the installer opens`() {
        // Sets what the package manager reports for org.example.sample: nothing when versionCode
        // is null, otherwise a package at that version code.
        fun installed(versionCode: Int?) = shadowOf(app.packageManager).apply {
            removePackage("org.example.sample")
            if (versionCode != null) installPackage(PackageInfo().apply { packageName = "org.example.sample"; longVersionCode = versionCode.toLong() })
        }
        // Each pair is an installed version code, or none, and the message the row must show after
        // downloading the sample APK: 5 gives the reinstall note, 4 gives update available, and
        // none gives Ready.
        val cases = listOf(
            5 to "Installed package org.example.sample; installer can reinstall if you continue.",
            4 to "Update available for org.example.sample.",
            null to "Ready: org.example.sample"
        )
        HttpsStandIn().start().use { standIn ->
            standIn.put("files/sample.apk", HttpsStandIn.sampleApk())
            // plain.apk is a zip holding only readme.txt. It passes as an archive, but Android
            // finds no package in it.
            standIn.put("files/plain.apk", HttpsStandIn.xapk(listOf("readme.txt")))
            standIn.serveCatalog(standIn.entry("Sample Player", "sample.apk"), standIn.entry("Plain Zip", "plain.apk"))
            val controller = Screen.launch(standIn.url("/data.json"))
            val screen = Screen(controller.get())
            screen.waitUntil("the first sync") { screen.rows.size == 2 }
            for ((versionCode, message) in cases) {
                installed(versionCode)
                screen.row("Sample Player").tap()
                screen.waitUntil("the installer for $versionCode") { screen.row("Sample Player").status.startsWith("Installing") }
                assertEquals("Installing (100%) — $message", screen.row("Sample Player").status)
                // Each round ends with a stop and resume, so the flow finishes and the row is back
                // at Not downloaded before the next case taps.
                controller.pause().stop().restart().resume()
                screen.waitUntil("the return") { screen.row("Sample Player").status.startsWith("Not downloaded") }
            }

            // A zip that Android can't read as a package still goes to the installer.
            screen.row("Plain Zip").tap()
            screen.waitUntil("the installer") { screen.row("Plain Zip").status.startsWith("Installing") }
            assertEquals("Installing (100%) — Ready to open Android installer", screen.row("Plain Zip").status)
        }
    }

    @Test
    fun `a bad download fails the row and leaves no file`() {
        HttpsStandIn().start().use { standIn ->
            val notZip = standIn.put("files/not-zip.apk", ByteArray(4 shl 20))
            val sample = standIn.put("files/bad-hash.apk", HttpsStandIn.sampleApk())
            standIn.serveCatalog(
                standIn.entry("Not Zip", "not-zip.apk"),
                standIn.entry("Bad Hash", "bad-hash.apk", ""","sha256":"${"0".repeat(64)}""""),
                standIn.entry("Gone", "gone.apk")
            )
            val screen = Screen(Screen.launch(standIn.url("/data.json")).get())
            screen.waitUntil("the first sync") { screen.syncDone() && screen.rows.isNotEmpty() }

            screen.row("Not Zip").tap()
            // Every status seen while polling is collected, because the Downloading text passes
            // quickly and a single read at the end would miss it.
            val seen = mutableSetOf<String>()
            screen.waitUntil("the check") { screen.row("Not Zip").status.also { seen += it }.startsWith("Failed") }
            assertTrue(seen.toString(), seen.any { it.matches(Regex("Downloading \\(\\d+%\\) — Downloading \\d+%")) })
            assertEquals("Failed — Downloaded file is not a valid APK archive. It was deleted.", screen.row("Not Zip").status)
            // notZip is the file on the server, and its length shows the full 4 MiB was there to
            // be served.
            assertEquals(4 shl 20, notZip.length().toInt())

            screen.row("Bad Hash").tap()
            screen.waitUntil("the hash check") { screen.row("Bad Hash").status.startsWith("Failed") }
            // The failure text names the app and gives both the expected hash and the one computed
            // from the downloaded bytes.
            assertEquals(
                "Failed — SHA-256 mismatch for Bad Hash: expected=${"0".repeat(64)} actual=${HashVerifier.sha256Hex(sample)}",
                screen.row("Bad Hash").status
            )

            screen.row("Gone").tap()
            screen.waitUntil("the 404") { screen.row("Gone").status.startsWith("Failed") }
            assertEquals("Failed — HTTP 404 for Gone", screen.row("Gone").status)
            // An HTTP failure also shows as a toast, with the same text minus the Failed prefix.
            assertEquals("HTTP 404 for Gone", ShadowToast.getTextOfLatestToast())
            // After all three failures the download folder is empty, so neither rejected nor
            // partial files remain.
            assertTrue(apkDir.listFiles().orEmpty().isEmpty())
        }
    }
}
