/*
 * The start command (see the README). It plays the part of the app that is not in this repository,
 * which sends snapshots: it sends the snapshot file to QuoteNotificationService and to both
 * widgets, taps a widget cell, and prints what a user would see. Further words send more:
 * dismiss, stop, restart, update (without explicit_start), explicit, consume (consumeDismissed)
 * and live (waits 20 s, while the service streams from the snapshot's apiBase and wsUrl).
 */
package com.mimebex.ankapp

import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.coinsoho.app.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs as a Robolectric test so that the service, the widgets and MainActivity run inside the JVM.
 * The output is printed rather than asserted.
 */
@RunWith(RobolectricTestRunner::class)
class QuoteExample {
    private val host = Host()

    @Test
    fun run() {
        // The args system property holds words separated by whitespace. The first word is the
        // snapshot file, and each later word is one extra step, run in order after the fixed
        // sequence. Without the property, only example/snapshot.json is sent.
        val words = System.getProperty("args", "example/snapshot.json").trim().split(Regex("\\s+"))
        val snapshot = File(words[0]).readText()
        // The listener is static on the service, so it stays set for the whole run.
        QuoteNotificationService.setDismissListener { println("(the app's dismiss listener was called)") }
        send("update, explicit_start", host.update(snapshot, explicit = true))
        // Stores the snapshot in the widget preferences. Later draws pass null and reuse it.
        val grid = host.drawWidget(WatchWidgetProvider::class.java, 1, snapshot, cacheOnly = true)
        printWidget("grid widget, cache_only", grid)
        printWidget("grid widget, refreshed", host.drawWidget(WatchWidgetProvider::class.java, 1, null, cacheOnly = false))
        printWidget("row widget, cache_only", host.drawWidget(WatchWidgetRowProvider::class.java, 2, null, cacheOnly = true))
        printWidget("row widget, refreshed", host.drawWidget(WatchWidgetRowProvider::class.java, 2, null, cacheOnly = false))
        // Taps cell 0 of the grid, then opens MainActivity with whatever activity intent the tap
        // started. Nothing prints if the cell or the intent is missing.
        host.view<View>(grid, "watch_cell", 0)?.let { host.tap(it) }?.let { println("tap on cell 0 opens MainActivity: ${host.open(it)}") }
        for (word in words.drop(1)) {
            when (word) {
                "dismiss", "stop" -> send(word, host.action(word.uppercase()))
                "update" -> send(word, host.update(snapshot))
                "explicit" -> send(word, host.update(snapshot, explicit = true))
                "restart" -> {
                    // Destroys the service and starts a fresh one with a null intent, as the
                    // system does when it restarts a killed sticky service.
                    host.restart()
                    printNotification(word)
                }
                "consume" -> println("== consumeDismissed: ${QuoteNotificationService.consumeDismissed(host.app)}")
                "live" -> {
                    // Leaves the service 20 seconds to stream prices from the snapshot's apiBase
                    // and wsUrl before the notification is read.
                    Thread.sleep(20_000)
                    printNotification(word)
                }
                else -> println("== unknown word: $word")
            }
        }
    }

    /**
     * Delivers the intent through Host.start, which replaces a stopped service first, then prints
     * the result.
     */
    private fun send(label: String, intent: Intent) {
        host.start(intent)
        printNotification(label)
    }

    private fun printNotification(label: String) {
        println("== $label: service ${if (host.stopped) "stopped" else "running"}")
        // Prints "no notification" and returns when the manager holds none.
        val notification = host.notification() ?: return println("no notification")
        val extras = notification.extras
        println("title: ${Host.colored(extras.getCharSequence(Notification.EXTRA_TITLE))}")
        println("text:  ${Host.colored(extras.getCharSequence(Notification.EXTRA_TEXT))}")
        extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.let { println("expanded: $it") }
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { println("  ${Host.colored(it)}") }
        notification.actions?.forEach { println("action: ${it.title}") }
        // The notification's content intent is read back and opened, to show what tapping the
        // notification displays.
        val open = shadowOf(notification.contentIntent).savedIntent
        println("tap opens ${open.component?.shortClassName} with ${open.extras}: ${host.open(open)}")
    }

    /**
     * Prints each visible cell as name, price with its colour, change where the layout has one,
     * and background.
     */
    private fun printWidget(label: String, root: View) {
        println("== $label")
        if (root.findViewById<View>(R.id.watch_widget_empty)!!.visibility == View.VISIBLE) println("(empty placeholder)")
        // Counts up from 0 until a cell id cannot be found, so the number of rows printed follows
        // the layout the provider drew.
        for (i in generateSequence(0) { it + 1 }) {
            val cell = host.view<View>(root, "watch_cell", i) ?: break
            // Invisible cells are padding in a layout larger than the item list, so they are
            // skipped.
            if (cell.visibility != View.VISIBLE) continue
            val price = host.view<TextView>(root, "watch_price", i)!!
            // Only the row layout has change texts.
            val change = host.view<TextView>(root, "watch_change", i)?.let { " ${it.text} (${Host.hex(it.currentTextColor)})" }
            println(
                "cell $i: ${host.text(root, "watch_name", i)} ${price.text} (${Host.hex(price.currentTextColor)})${change ?: ""}" +
                    ", background ${host.background(cell)?.let(Host::hex)}"
            )
        }
    }
}
