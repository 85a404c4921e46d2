/*
 * These test helpers read MainActivity's views into strings and rows, tap buttons and launch the
 * activity with chosen catalog URLs. Tests call launch, wrap the activity in Screen and poll with
 * waitUntil, because the app's IO work finishes off the main looper and shows only after the
 * looper is advanced. The two HttpsStandIn extensions at the end build catalog JSON for tests that
 * serve their own files.
 */
package com.sysanor.installer

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubs.HttpsStandIn

/** What MainActivity shows, read from its views. */
class Screen(private val activity: MainActivity) {
    /**
     * view is kept so tap can reach the row's own install button.
     */
    data class Row(val name: String, val detail: String, val source: String, val status: String, val button: String, val view: View) {
        fun tap() = view.findViewById<Button>(R.id.installButton).performClick()
        override fun toString() = "$name | $detail | $source | $status | [$button]"
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()
    val syncLine get() = text(R.id.syncStateText)
    val lastSyncLine get() = text(R.id.lastSyncText)
    /**
     * A hidden error view reads as empty text, so an empty string means no error is shown.
     */
    val errorLine get() = activity.findViewById<TextView>(R.id.errorText).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    val refresh: Button get() = activity.findViewById(R.id.refreshButton)

    private val list: RecyclerView get() = activity.findViewById(R.id.appsRecyclerView)

    /** The rows on screen now. */
    val rows: List<Row>
        get() = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            fun t(id: Int) = row.findViewById<TextView>(id).text.toString()
            Row(t(R.id.nameText), t(R.id.detailText), t(R.id.hostText), t(R.id.statusText), t(R.id.installButton), row)
        }

    /** The row of that app, scrolled to as a user would when it is off screen. */
    fun row(name: String): Row {
        // Looks among the bound rows before each scroll, one position per pass. If the name never
        // appears, single throws.
        for (position in 0 until list.adapter!!.itemCount) {
            rows.firstOrNull { it.name == name }?.let { return it }
            list.scrollToPosition(position)
            idle()
        }
        return rows.single { it.name == name }
    }

    /**
     * Refreshing and Waiting both mean a sync is still running; any other sync line counts as
     * done.
     */
    fun syncDone() = !syncLine.contains("Refreshing") && !syncLine.contains("Waiting")

    /** Runs the main looper while the app's IO threads work, until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // Up to 1000 rounds of 20 ms of looper time plus a 10 ms real sleep, so it waits at least
        // about 10 seconds before failing with the screen dump.
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what. The screen shows:\n$this")
    }

    override fun toString() = buildString {
        appendLine(syncLine)
        appendLine(lastSyncLine)
        appendLine("Errors: ${errorLine.ifEmpty { "(none)" }}")
        rows.forEach { appendLine(it) }
    }

    companion object {
        /** Starts MainActivity with the catalog sources given by the setting. */
        fun launch(vararg catalogUrls: String): ActivityController<MainActivity> {
            // The catalog URLs are passed through this system property as one comma-joined string,
            // for example two URLs become "a,b".
            System.setProperty("sysanor.catalog.urls", catalogUrls.joinToString(","))
            // FileProvider keeps each authority's roots for the life of the process, while
            // Robolectric gives each test a new cache folder.
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
            // setup runs the activity through create, start, resume and visible, so the first sync
            // begins during launch.
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        /**
         * Advances the main looper clock by 20 ms and runs the tasks due within it, including
         * delayed ones.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Serves a catalog of the given entries as data.json; see [entry]. */
fun HttpsStandIn.serveCatalog(vararg entries: String) = put("data.json", "[${entries.joinToString()}]".toByteArray())

/** A catalog entry for a file under /files on this stand-in; [extra] adds fields. */
fun HttpsStandIn.entry(name: String, fileName: String, extra: String = "") =
    """{"name":"$name","version":"1","file_name":"$fileName","download_url":"${url("/files/$fileName")}"$extra}"""
