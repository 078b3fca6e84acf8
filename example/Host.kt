/*
 * The phone's side of the example and the tests, under Robolectric, the app's host here: it sends
 * the app's intents to QuoteNotificationService as the system does (a stopped service is replaced
 * by a new one), delivers widget broadcasts, taps views and opens MainActivity, and reads back
 * what a user would see.
 */
package com.mimebex.ankapp

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

class Host {
    val app: Context get() = RuntimeEnvironment.getApplication()
    var service: ServiceController<QuoteNotificationService>? = null
    private var startId = 0

    fun update(snapshot: String, explicit: Boolean = false): Intent =
        action("UPDATE").putExtra("snapshot", snapshot).putExtra("explicit_start", explicit)

    fun action(name: String): Intent =
        Intent(app, QuoteNotificationService::class.java).setAction("com.mimebex.ankapp.action.QUOTE_NOTIFICATION_$name")

    /** Starts the service with the intent; null is the system's sticky restart. */
    fun start(intent: Intent?) {
        if (stopped) {
            service?.destroy()
            service = Robolectric.buildService(QuoteNotificationService::class.java).create()
        }
        service!!.get().onStartCommand(intent, 0, ++startId)
    }

    /** The system restarting a killed sticky service. */
    fun restart() {
        service?.destroy()
        service = null
        start(null)
    }

    val stopped get() = service?.let { shadowOf(it.get()).isStoppedBySelf } != false

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

    /** Stores the widget snapshot when given, then delivers APPWIDGET_UPDATE for one widget. */
    fun drawWidget(provider: Class<out WatchWidgetProvider>, id: Int, snapshot: String?, cacheOnly: Boolean): View {
        snapshot?.let {
            app.getSharedPreferences("WatchWidget", Context.MODE_PRIVATE).edit().putString("watch_snapshot", it).commit()
        }
        val widgets = AppWidgetManager.getInstance(app)
        shadowOf(widgets).bindAppWidgetId(id, ComponentName(app, provider))
        // Robolectric hands an explicit broadcast to every receiver whose filter matches too; a
        // data URI that no filter takes leaves it to the named provider alone, as on a phone.
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id"))
                .setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
                .putExtra(WatchWidgetProvider.EXTRA_CACHE_ONLY, cacheOnly)
        )
        shadowOf(Looper.getMainLooper()).idle()
        // Waits for the refresh that goAsync keeps alive.
        val receiver = shadowOf(app as android.app.Application).registeredReceivers
            .first { it.broadcastReceiver.javaClass == provider }.broadcastReceiver
        shadowOf(receiver).originalPendingResult?.let {
            Shadow.extract<ShadowBroadcastPendingResult>(it).future.get(30, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(widgets).getViewFor(id)
    }

    /** A widget view by its resource name and index, e.g. view(root, "watch_price", 3). */
    fun <T : View> view(root: View, name: String, index: Int): T? =
        root.findViewById(app.resources.getIdentifier("${name}_$index", "id", app.packageName))

    fun text(root: View, name: String, index: Int) = view<TextView>(root, name, index)?.text.toString()

    fun background(view: View): Int? = when (val drawable = view.background) {
        is ColorDrawable -> drawable.color
        is GradientDrawable -> drawable.color?.defaultColor
        else -> null
    }

    /** Taps the view and returns the activity intent it started. */
    fun tap(view: View): Intent? {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app as android.app.Application).nextStartedActivity
    }

    /** Opens MainActivity with the intent and returns the text it shows. */
    fun open(intent: Intent): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
    }

    companion object {
        fun hex(color: Int) = String.format("#%06X", color and 0xFFFFFF)

        /** The text with each coloured part marked, e.g. "Okx: [65000.00 #0ECB81]". */
        fun colored(text: CharSequence?): String {
            if (text !is Spanned) return text.toString()
            val out = StringBuilder()
            var at = 0
            text.getSpans(0, text.length, ForegroundColorSpan::class.java)
                .sortedBy { text.getSpanStart(it) }
                .forEach {
                    val start = text.getSpanStart(it)
                    if (start < at) return@forEach
                    out.append(text, at, start).append('[').append(text, start, text.getSpanEnd(it))
                        .append(' ').append(hex(it.foregroundColor)).append(']')
                    at = text.getSpanEnd(it)
                }
            return out.append(text, at, text.length).toString()
        }
    }
}
