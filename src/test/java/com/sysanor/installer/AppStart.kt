/*
 * Asserts nothing: it waits for a finished first sync and prints Screen's text dump of the app.
 */
package com.sysanor.installer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.HttpsStandIn

/**
 * The start: `mvn -q test -Dtest=AppStart` launches MainActivity under Robolectric against the
 * HTTPS stand-in serving the sample catalog, and prints the screen once the first sync ends.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        HttpsStandIn().start().serveSample().use { standIn ->
            val screen = Screen(Screen.launch(standIn.url("/data.json")).get())
            // Waiting for syncDone as well as rows keeps the printed sync line from still saying
            // Refreshing or Waiting.
            screen.waitUntil("the first sync") { screen.syncDone() && screen.rows.isNotEmpty() }
            println("\n===== SysaNor Installer =====\n$screen")
        }
    }
}
