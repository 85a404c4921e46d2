/*
 * These tests cover catalog loading: startup cleanup of the APK cache, falling back across several
 * catalog URLs, the sync, last-sync and error lines, row text and the refresh button. They also
 * cover keeping the last list when every source fails, and JsonValidator's warnings for each
 * entry. The first two launch MainActivity against the HttpsStandIn server; the last calls the
 * validator directly on JSON strings.
 */
package com.sysanor.installer

import com.sysanor.installer.network.JsonValidator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HttpsStandIn

@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    private val apkDir = File(RuntimeEnvironment.getApplication().cacheDir, "apks")

    @Test
    fun `start clears old downloads and shows the catalog of the first source that answers`() {
        apkDir.mkdirs()
        // .apk files, .XAPK in any case, .apk.part files and xapk_ folders are leftovers that must
        // be deleted at start. notes.txt must survive, so cleanup goes by name rather than
        // emptying the folder.
        val stale = listOf("old.apk", "old.XAPK", "old.apk.part").map { File(apkDir, it).apply { writeText("x") } }
        val staleDir = File(apkDir, "xapk_old").apply { mkdirs(); File(this, "base.apk").writeText("x") }
        val kept = File(apkDir, "notes.txt").apply { writeText("x") }

        HttpsStandIn().start().serveSample().use { standIn ->
            val screen = Screen(Screen.launch(standIn.url("/missing.json"), standIn.url("/data.json")).get())
            screen.waitUntil("the first sync") { screen.syncDone() && screen.rows.size == 2 }

            assertTrue(stale.none { it.exists() } && !staleDir.exists() && kept.exists())
            assertEquals("Sync: Synced 2 valid apps from localhost", screen.syncLine)
            assertTrue(screen.lastSyncLine, screen.lastSyncLine.matches(Regex("Last successful sync: \\d.*")))
            // The sample catalog has a third entry with a non-HTTPS URL. It is reported as #2
            // because entries are numbered from zero, and the other two become rows.
            assertEquals("Entry #2 skipped: download_url must be HTTPS.", screen.errorLine)
            // The row shows the size in whole KB, rounded down, so the expected text is built from
            // the file's real length.
            val xapkKb = File(standIn.root, "files/sample-split-game.xapk").length() / 1024
            assertEquals(
                listOf(
                    "Sample Player | Version 1.5 • sample-player.apk • 0 KB | Source: localhost | Not downloaded | [Download & Install]",
                    "Sample Split Game | Version 2.0 • sample-split-game.xapk • $xapkKb KB | Source: localhost | Not downloaded | [Download XAPK]"
                ),
                screen.rows.map { it.toString() }
            )
            // After the catalog GETs there is one HEAD per valid row, so sizes are fetched only
            // for entries that passed validation.
            assertEquals(
                listOf("GET /missing.json", "GET /data.json", "HEAD /files/sample-player.apk", "HEAD /files/sample-split-game.xapk"),
                standIn.requests
            )

            // Refresh is off while its sync runs.
            standIn.delayMillis = 500
            // delayMillis is set so the refresh sync is still running when the button is read
            // between idle calls.
            screen.refresh.performClick()
            Screen.idle()
            // While refreshing, the button text and its enabled state both change, and both come
            // back when the sync ends.
            assertEquals("Refreshing…", screen.refresh.text.toString())
            assertFalse(screen.refresh.isEnabled)
            screen.waitUntil("the refresh") { screen.refresh.isEnabled }
            assertEquals("Refresh", screen.refresh.text.toString())
        }
    }

    @Test
    fun `a failed sync keeps the last list and says why`() {
        HttpsStandIn().start().serveSample().use { standIn ->
            val screen = Screen(Screen.launch(standIn.url("/data.json"), "https://localhost:1/data.json").get())
            screen.waitUntil("the first sync") { screen.syncDone() && screen.rows.size == 2 }
            // Deleting the catalog makes the first source answer 404 on the refresh.
            File(standIn.root, "data.json").delete()

            screen.refresh.performClick()
            screen.waitUntil("the failed sync") { screen.syncDone() }

            assertEquals("Sync: Sync failed; showing last successful list", screen.syncLine)
            assertTrue(screen.errorLine, screen.errorLine.startsWith("All JSON sources failed: localhost: HTTP 404 | localhost: "))
            // The rows from the first sync stay on screen after the failed refresh.
            assertEquals(listOf("Sample Player", "Sample Split Game"), screen.rows.map { it.name })
        }
    }

    @Test
    fun `the validator skips each bad entry with its reason`() {
        // ok holds the four required fields. Each entry below repeats one of them, and the later
        // key wins, as the expected warnings show.
        val ok = """"name":"A","version":"1","file_name":"a.apk","download_url":"https://h/a.apk""""
        val result = JsonValidator().parseAndValidate(
            """[
              {$ok, "sha256":" "},
              {$ok, "name":" "},
              {$ok, "version":null},
              {$ok, "file_name":"a.zip"},
              {$ok, "file_name":"../a.apk"},
              {$ok, "download_url":"ftp://h/a.apk"},
              {$ok, "sha256":"abc"},
              "not an object",
              {$ok, "sha256":"${"AB".repeat(32)}", "file_name":"Game (1).XAPK"}
            ]"""
        )
        // Only entries 0 and 8 pass. A blank sha256 becomes null, and an uppercase hash is
        // lowercased, so AB repeated 32 times is stored as ab repeated 32 times.
        assertEquals(listOf(null, "ab".repeat(32)), result.apps.map { it.sha256 })
        // The file name keeps its case, spaces and parentheses; the .XAPK ending is accepted in
        // upper case.
        assertEquals("Game (1).XAPK", result.apps[1].fileName)
        // Warnings number entries from zero: entry 0 passes silently, so the blank name at index 1
        // is Entry #1.
        assertEquals(
            listOf(
                "Entry #1 skipped: name is blank.",
                "Entry #2 skipped: version is blank.",
                "Entry #3 skipped: file_name must end with .apk or .xapk.",
                "Entry #4 skipped: unsafe file_name.",
                "Entry #5 skipped: download_url must be HTTPS.",
                "Entry #6 skipped: sha256 must be a 64-character hex string.",
                "Entry #7 skipped: not an object."
            ),
            result.warnings
        )

        // A top-level object is refused as a whole with one warning and no per-entry checks.
        assertEquals(listOf("Remote JSON is not an array."), JsonValidator().parseAndValidate("""{"name":"A"}""").warnings)
        val malformed = JsonValidator().parseAndValidate("[{")
        // Text that does not parse gives no apps and a single warning that starts with the
        // parser's complaint.
        assertTrue(malformed.apps.isEmpty() && malformed.warnings.single().startsWith("Malformed JSON: "))
    }
}
