/*
 * These tests cover the XAPK path: the archive is downloaded and unpacked, the device's splits are
 * written into one PackageInstaller session and committed, and the status reported later reaches
 * the row. ReportingSession keeps each commit's receiver, so report can send success, user action,
 * abort or failure at a chosen moment. The last tests cover bad archives and the split choice on
 * its own, with supported ABIs set through ShadowBuild.
 */
package com.sysanor.installer

import android.content.Intent
import android.content.pm.PackageInstaller
import com.sysanor.installer.util.SplitApkSelector
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.HttpsStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReportingSession::class])
class XapkInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apkDir = File(app.cacheDir, "apks")
    /**
     * Written as a getter, so each use reads the installer from the current package manager.
     */
    private val installer get() = app.packageManager.packageInstaller
    private val game = "Sample Split Game"

    @Before
    fun allowInstalls() {
        // committed is shared across tests, so receivers from earlier tests are dropped; report
        // always uses the last one.
        ReportingSession.committed.clear()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With only x86_64 supported, the sample's x86_64 split is chosen; the split test sets its
        // own ABIs.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
    }

    /** Reports the last committed session's result to the receiver the app handed in, as Android does. */
    private fun report(status: Int, message: String? = null, confirm: Intent? = null) {
        // Builds the status intent with the same extras PackageInstaller uses. The package name is
        // always org.example.sample, whatever was committed.
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "org.example.sample")
            .putExtra(Intent.EXTRA_INTENT, confirm)
        // Sending through the IntentSender delivers the result to whatever receiver the app set up
        // at commit.
        ReportingSession.committed.last().sendIntent(app, 0, result, null, null)
    }

    /**
     * The row shows this text once the session is committed and until a result arrives.
     */
    private fun submitted(screen: Screen) = screen.waitUntil("the session") { screen.row(game).status.contains("Waiting for final result") }

    private fun apkDirFiles() = apkDir.listFiles().orEmpty().map { it.name }

    @Test
    fun `an XAPK row installs the device's splits in one session and the result reaches the row`() {
        HttpsStandIn().start().serveSample().use { standIn ->
            val screen = Screen(Screen.launch(standIn.url("/data.json")).get())
            screen.waitUntil("the first sync") { screen.rows.size == 2 }

            screen.row(game).tap()
            submitted(screen)
            // While waiting, the row shows Not downloaded with the submitted note.
            assertEquals("Not downloaded — Install submitted to Android. Waiting for final result…", screen.row(game).status)
            // Which files went into the session is read from the app's log lines under its tag.
            val written = ShadowLog.getLogsForTag("DemoTvInstaller").mapNotNull { Regex("Writing APK to session.* name=([^,]+)").find(it.msg)?.groupValues?.get(1) }
            // The written set is the base, the split for the one supported ABI and the xxhdpi
            // split.
            assertEquals(listOf("base.apk", "config.x86_64.apk", "config.xxhdpi.apk"), written.sorted())
            assertEquals(1, installer.mySessions.size)
            // Both the downloaded XAPK and its extraction folder stay until the result comes.
            assertTrue(apkDirFiles().any { it.startsWith("xapk_") } && "sample-split-game.xapk" in apkDirFiles())

            report(PackageInstaller.STATUS_SUCCESS)
            screen.waitUntil("the result") { screen.row(game).status.startsWith("Installed") }
            assertEquals("Installed — Installed successfully: org.example.sample.", screen.row(game).status)
            // After success the whole cache folder is empty.
            assertEquals(emptyList<String>(), apkDirFiles())
        }
    }

    @Test
    fun `each session result shows on the row as Android reports it`() {
        HttpsStandIn().start().serveSample().use { standIn ->
            val controller = Screen.launch(standIn.url("/data.json"))
            val screen = Screen(controller.get())
            screen.waitUntil("the first sync") { screen.rows.size == 2 }
            screen.row(game).tap()
            submitted(screen)

            // A pending-user-action status carries a confirmation intent in EXTRA_INTENT. The app
            // must start it from the application context and keep the row waiting.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            report(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = confirm)
            Screen.idle()
            assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
            assertEquals("Not downloaded — Install submitted to Android. Waiting for final result…", screen.row(game).status)

            // An abort after the confirmation marks the row cancelled, not failed.
            report(PackageInstaller.STATUS_FAILURE_ABORTED)
            screen.waitUntil("the cancel") { screen.row(game).status.contains("cancelled") }
            assertEquals("Not downloaded — Installation cancelled by user.", screen.row(game).status)

            screen.row(game).tap()
            submitted(screen)
            // Android's status message is carried into the failure text.
            report(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_NO_MATCHING_ABIS")
            screen.waitUntil("the failure") { screen.row(game).status.startsWith("Failed") }
            assertEquals("Failed — Install failed: INSTALL_FAILED_NO_MATCHING_ABIS.", screen.row(game).status)

            // A result that arrives while the screen is stopped is applied when it resumes.
            screen.row(game).tap()
            submitted(screen)
            // The result is sent while the activity is stopped and is applied to the row only
            // after resume.
            controller.pause().stop()
            report(PackageInstaller.STATUS_SUCCESS)
            Screen.idle()
            controller.restart().resume()
            screen.waitUntil("the stored result") { screen.row(game).status.startsWith("Installed") }
            assertEquals("Installed — Installed successfully: org.example.sample.", screen.row(game).status)
        }
    }

    @Test
    fun `unusable XAPK entries are reported or fail the row`() {
        HttpsStandIn().start().use { standIn ->
            standIn.put("files/obb.xapk", HttpsStandIn.xapk(listOf("base.apk", "Android/obb/org.example.sample/main.1.obb", "../up.apk", "manifest.json", "icon.png")))
            // It holds only the description files, so extraction yields no APKs and the row fails
            // before any session.
            standIn.put("files/empty.xapk", HttpsStandIn.xapk(listOf("manifest.json", "icon.png")))
            // These bytes are not a zip, so extraction throws and removes its folder.
            standIn.put("files/broken.xapk", "not a zip".toByteArray())
            standIn.serveCatalog(standIn.entry("Obb", "obb.xapk"), standIn.entry("Empty", "empty.xapk"), standIn.entry("Broken", "broken.xapk"))
            val screen = Screen(Screen.launch(standIn.url("/data.json")).get())
            screen.waitUntil("the first sync") { screen.syncDone() && screen.rows.isNotEmpty() }

            screen.row("Obb").tap()
            screen.waitUntil("the session") { screen.row("Obb").status.contains("Waiting for final result") }
            assertEquals("Unsupported XAPK entries ignored: Android/obb/org.example.sample/main.1.obb, ../up.apk", ShadowToast.getTextOfLatestToast())
            report(PackageInstaller.STATUS_SUCCESS)
            screen.waitUntil("the result") { screen.row("Obb").status.startsWith("Installed") }

            screen.row("Empty").tap()
            screen.waitUntil("the empty XAPK") { screen.row("Empty").status.startsWith("Failed") }
            assertEquals("Failed — No compatible APK splits found in XAPK.", screen.row("Empty").status)

            screen.row("Broken").tap()
            screen.waitUntil("the broken XAPK") { screen.row("Broken").status.startsWith("Failed") }
            // After Obb's success and the failures of Empty and Broken, nothing is left in the
            // cache.
            assertEquals(emptyList<String>(), apkDirFiles())
        }
    }

    @Test
    fun `splits are chosen for the device`() {
        // Two supported ABIs, so both of their splits can be kept.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        val names = listOf(
            "base.apk", "feature_maps.apk", "config.arm64_v8a.apk", "config.armeabi_v7a.apk", "config.x86_64.apk",
            "config.xxhdpi.apk", "config.tvdpi.apk", "config.fr.apk"
        )
        val selection = SplitApkSelector.selectCompatibleSplits(names.map { File(it) })
        // Base, feature_maps, both supported ABI splits and both density splits are kept in input
        // order. The x86_64 split and config.fr go to skipped, also in input order.
        assertEquals(
            listOf("base.apk", "feature_maps.apk", "config.arm64_v8a.apk", "config.armeabi_v7a.apk", "config.xxhdpi.apk", "config.tvdpi.apk"),
            selection.selected.map { it.name }
        )
        assertEquals(listOf("config.x86_64.apk", "config.fr.apk"), selection.skipped.map { it.name })
    }
}
