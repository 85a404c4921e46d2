package com.sysanor.installer

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What MainActivity shows, read from its views. */
class Screen(private val activity: MainActivity) {
    data class Row(val name: String, val detail: String, val source: String, val status: String, val button: String, val view: View) {
        fun tap() = view.findViewById<Button>(R.id.installButton).performClick()
        override fun toString() = "$name | $detail | $source | $status | [$button]"
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()
    val syncLine get() = text(R.id.syncStateText)
    val lastSyncLine get() = text(R.id.lastSyncText)
    val errorLine get() = activity.findViewById<TextView>(R.id.errorText).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    val refresh: Button get() = activity.findViewById(R.id.refreshButton)

    val rows: List<Row>
        get() {
            val list = activity.findViewById<RecyclerView>(R.id.appsRecyclerView)
            return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
                fun t(id: Int) = row.findViewById<TextView>(id).text.toString()
                Row(t(R.id.nameText), t(R.id.detailText), t(R.id.hostText), t(R.id.statusText), t(R.id.installButton), row)
            }
        }

    fun row(name: String): Row = rows.single { it.name == name }

    fun syncDone() = !syncLine.contains("Refreshing") && !syncLine.contains("Waiting")

    override fun toString() = buildString {
        appendLine(syncLine)
        appendLine(lastSyncLine)
        appendLine("Errors: ${errorLine.ifEmpty { "(none)" }}")
        rows.forEach { appendLine(it) }
    }

    companion object {
        /** Starts MainActivity as the launcher does, with the catalog sources given by the setting. */
        fun launch(vararg catalogUrls: String): ActivityController<MainActivity> {
            System.setProperty("sysanor.catalog.urls", catalogUrls.joinToString(","))
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

        /** Runs the main looper while the app's IO threads work, until [done] holds. */
        fun waitUntil(what: String, done: () -> Boolean) {
            repeat(1000) {
                idle()
                if (done()) return
                Thread.sleep(10)
            }
            fail("Timed out waiting for $what")
        }
    }
}
