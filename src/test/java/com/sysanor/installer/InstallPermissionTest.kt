/*
 * These tests cover the case where the app may not install packages. After the download the row
 * sits at Installing while an explanation dialog is shown. Its positive button opens the
 * unknown-sources settings for this package, and the permission is read again when that screen
 * returns a result. Refusal by result, Not Now or Back fails the row with the retry text and
 * deletes the downloaded APK or XAPK along with its extraction folder.
 */
package com.sysanor.installer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.HttpsStandIn

@RunWith(RobolectricTestRunner::class)
class InstallPermissionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apkDir = File(app.cacheDir, "apks")
    /**
     * Every refusal path must end at this row text, however the refusal came.
     */
    private val refused = "Failed — Install permission was not granted. Select the app again to retry."

    /**
     * Clicks the dialog button, then runs the main looper so the handlers it posts take effect.
     */
    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        Screen.idle()
    }

    private fun explanation(screen: Screen, name: String): AlertDialog {
        // Waits for both conditions: the download has finished so the row says Installing, and the
        // dialog is showing.
        screen.waitUntil("the explanation") { screen.row(name).status.startsWith("Installing") && ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun `without the install permission the app explains, opens settings and checks again on return`() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        HttpsStandIn().start().serveSample().use { standIn ->
            val controller = Screen.launch(standIn.url("/data.json"))
            val activity = controller.get()
            val screen = Screen(activity)
            screen.waitUntil("the first sync") { screen.rows.size == 2 }

            screen.row("Sample Player").tap()
            val dialog = explanation(screen, "Sample Player")
            assertEquals(activity.getString(R.string.install_permission_title), shadowOf(dialog).title)
            assertEquals(activity.getString(R.string.install_permission_message), shadowOf(dialog).message)
            dialog.press(AlertDialog.BUTTON_POSITIVE)
            // Settings is started for a result, and that result is what the test hands back below
            // to stand for the user returning.
            val settings = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
            assertEquals("package:com.sysanor.installer", settings.intent.dataString)

            // Still refused on return: the row fails and the APK goes.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
            // The permission is still false, so the row fails even though a result came back.
            screen.waitUntil("the refusal") { screen.row("Sample Player").status.startsWith("Failed") }
            assertEquals(refused, screen.row("Sample Player").status)
            screen.waitUntil("the APK to go") { !File(apkDir, "sample-player.apk").exists() }

            // Allowed on return: the installer opens, and the resume that brings the result back
            // does not count as the installer's return.
            screen.row("Sample Player").tap()
            // The same row can be retried after a refusal, and the dialog appears again.
            explanation(screen, "Sample Player").press(AlertDialog.BUTTON_POSITIVE)
            val again = shadowOf(activity).nextStartedActivityForResult
            // The grant happens while the activity is stopped, as when the user changes it in
            // settings. The result is then delivered between restart and resume.
            controller.pause().stop()
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            controller.restart()
            shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
            // The installer starts on this resume, and the exists check below shows the APK was
            // not cleaned up as it is on an installer return.
            controller.resume()
            Screen.idle()
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).nextStartedActivity.action)
            assertTrue(File(apkDir, "sample-player.apk").exists())
            assertEquals("Installing (100%) — Ready: org.example.sample", screen.row("Sample Player").status)
        }
    }

    @Test
    fun `Not Now or Back marks the row failed and deletes the downloaded files`() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        HttpsStandIn().start().serveSample().use { standIn ->
            val screen = Screen(Screen.launch(standIn.url("/data.json")).get())
            screen.waitUntil("the first sync") { screen.rows.size == 2 }

            screen.row("Sample Split Game").tap()
            val dialog = explanation(screen, "Sample Split Game")
            // While the dialog is up, the XAPK and one xapk_ folder exist, with the random suffix
            // masked. This makes the refusal visibly remove both.
            assertEquals(listOf("sample-split-game.xapk", "xapk_"), apkDir.list().orEmpty().map { if (it.startsWith("xapk_")) "xapk_" else it }.sorted())
            dialog.press(AlertDialog.BUTTON_NEGATIVE)
            screen.waitUntil("the refusal") { screen.row("Sample Split Game").status.startsWith("Failed") && apkDir.list().orEmpty().isEmpty() }
            assertEquals(refused, screen.row("Sample Split Game").status)

            // Back on the explanation refuses too, rather than leaving the app busy.
            screen.row("Sample Player").tap()
            // Cancelling the dialog is what the Back key does.
            explanation(screen, "Sample Player").cancel()
            screen.waitUntil("the refusal") { screen.row("Sample Player").status.startsWith("Failed") && apkDir.list().orEmpty().isEmpty() }
            assertEquals(refused, screen.row("Sample Player").status)
            // An enabled Refresh shows that no flow is still counted as running.
            assertTrue(screen.refresh.isEnabled)
        }
    }
}
