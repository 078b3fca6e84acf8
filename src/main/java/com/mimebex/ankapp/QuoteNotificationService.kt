/*
 * Keeps an ongoing, silent notification showing live prices for up to four watched instruments,
 * driven by JSON snapshots the app sends in intents. onStartCommand parses each snapshot, stores
 * it in SharedPreferences, seeds the price and change maps and posts the notification. A single
 * background thread runs tick every five seconds; once the app stops sending updates, tick opens a
 * WebSocket for streamed prices and periodically fetches kline history over HTTP to set the
 * baseline each percentage change is measured against. Socket and HTTP results go into shared
 * concurrent maps keyed by each item's stream key, then pushUpdates merges them into a copy of the
 * snapshot and postNotification rebuilds the notification, skipping unchanged or too-frequent
 * posts. wsLock guards the socket and its key, notifyLock guards foreground state, and the
 * destroyed flag makes late callbacks and ticks do nothing.
 */
package com.mimebex.ankapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.os.IBinder
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import com.coinsoho.app.R

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

class QuoteNotificationService : Service() {
    /**
     * One watched instrument as displayed; price and change are display strings, replaced by
     * formatted live values only in the copies pushUpdates builds, while the stored snapshot keeps
     * the values the app sent.
     */
    private data class QuoteItem(
        val name: String,
        val exchange: String,
        val symbol: String,
        val spot: Boolean,
        val price: String,
        val change: String,
        val up: Boolean
    ) {
        /**
         * Used as the key of every price map and as the subscription argument, and push frames
         * echo it in "args", which is how handleMessage finds the right entry; for symbol "S" on
         * exchange "E" it reads "kline@S@E@30m". The spot flag is not part of it.
         */
        val streamKey: String
            get() = "kline@$symbol@$exchange@30m"
    }

    /**
     * Parsed form of one app payload; parseSnapshot fills in defaults so apiBase and wsUrl always
     * carry an http(s) or ws(s) scheme.
     */
    private data class Snapshot(
        val upGreen: Boolean,
        val zh: Boolean,
        val apiBase: String,
        val wsUrl: String,
        val appVersion: String,
        val items: List<QuoteItem>
    )

    /**
     * Result of one kline fetch; anchor falls back to price when no usable earlier value exists,
     * which makes change 0.
     */
    private data class HttpQuote(
        val price: Double,
        val change: Double?,
        val anchor: Double
    )

    private val destroyed = AtomicBoolean(false)
    /**
     * Time of the last ACTION_UPDATE; tick stays idle while it is newer than IDLE_TIMEOUT.
     */
    private val lastUpdateAt = AtomicLong(0)
    /**
     * Time of the last posted notification, used by pushUpdates to drop posts within
     * MIN_NOTIFY_INTERVAL.
     */
    private val lastNotifyAt = AtomicLong(0)
    /**
     * Time of the last socket open or frame; a connection silent for STALE_TIMEOUT is replaced by
     * tick.
     */
    private val lastMessageAt = AtomicLong(0)
    /**
     * Time of the last baseline fetch that returned at least one quote; reset to 0 when the item
     * set changes so the next active tick refetches.
     */
    private val lastRefreshAt = AtomicLong(0)
    /**
     * Time of the last baseline attempt, successful or not, which limits fetches to one per
     * MIN_FETCH_INTERVAL.
     */
    private val lastAttemptAt = AtomicLong(0)

    /**
     * Fingerprint of the last posted content; postNotification skips identical non-forced posts,
     * and stopQuotes clears it so the next post always goes out.
     */
    @Volatile
    private var lastNotifiedKey: String = ""

    /**
     * wsUrl plus item keys the current socket was opened for; tick compares it to decide whether
     * the socket still matches the snapshot.
     */
    @Volatile
    private var wsKey: String = ""
    /**
     * Written on the main thread and read from the tick and OkHttp threads; null after stopQuotes,
     * which makes tick and pushUpdates return early.
     */
    @Volatile
    private var snapshot: Snapshot? = null
    @Volatile
    private var socket: WebSocket? = null

    /**
     * Loaded once in onCreate and dropped under notifyLock in onDestroy.
     */
    private var logo: Bitmap? = null
    private var executor: ScheduledExecutorService? = null
    private var client: OkHttpClient? = null
    /**
     * Whether startForeground has been called and not yet undone; read and written only under
     * notifyLock.
     */
    private var foreground = false
    private val wsLock = Object()
    private val notifyLock = Object()
    /**
     * Anchor price per item key, the base streamed prices are compared with; set only by
     * fetchBaselines.
     */
    private val basePrices = ConcurrentHashMap<String, Double>()
    /**
     * Most recent price per item key, from the app, the socket or HTTP, whichever wrote last.
     */
    private val latestPrices = ConcurrentHashMap<String, Double>()
    /**
     * Percent change per item key, e.g. 2.5 for +2.5%.
     */
    private val changes = ConcurrentHashMap<String, Double>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        logo = loadLogo()
        // readTimeout 0 disables the read timeout so a quiet WebSocket is not dropped, while the
        // 25-second ping keeps it alive and makes OkHttp report a dead connection through
        // onFailure.
        client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
        // One thread runs tick serially; with a fixed delay the next tick starts five seconds
        // after the previous one finishes, so the blocking HTTP calls inside it never overlap.
        executor = Executors.newSingleThreadScheduledExecutor { task -> newThread(task) }
        executor?.scheduleWithFixedDelay({ tick() }, 5, 5, TimeUnit.SECONDS)
    }

    override fun onDestroy() {
        // Set first so ticks, socket callbacks and posts already in flight stop before resources
        // are released.
        destroyed.set(true)
        closeSocket()
        executor?.shutdownNow()
        executor = null
        // Evicting idle connections and stopping the dispatcher releases the threads of this
        // client, which the service alone creates.
        client?.connectionPool?.evictAll()
        client?.dispatcher?.executorService?.shutdownNow()
        client = null
        // Under notifyLock so a post running on another thread cannot re-promote the service after
        // it is stopped here.
        synchronized(notifyLock) {
            if (foreground) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                foreground = false
            }
            NotificationManagerCompat.from(this).cancel(NOTIFY_ID)
            logo = null
        }
        super.onDestroy()
    }

    /**
     * Dismiss and stop clear the stored snapshot and stop the service; update stores the intent's
     * snapshot; any other start, including a sticky restart with a null intent, reloads the stored
     * snapshot unless the user dismissed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Recording the flag keeps later non-explicit updates suppressed; the app's listener, if
        // registered, is told.
        if (action == ACTION_DISMISS) {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DISMISSED, true)
                .remove(PREF_SNAPSHOT)
                .apply()
            stopQuotes(foregroundNow = false)
            dismissListener?.invoke()
            return START_NOT_STICKY
        }
        // Clears the dismissed flag, so a later update brings the notification back.
        if (action == ACTION_STOP) {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DISMISSED, false)
                .remove(PREF_SNAPSHOT)
                .apply()
            stopQuotes(foregroundNow = false)
            return START_NOT_STICKY
        }

        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val update = action == ACTION_UPDATE
        // An explicit start overrides an earlier dismissal; without it an update after dismissal
        // only stops the service.
        val explicit = intent?.getBooleanExtra(EXTRA_EXPLICIT_START, false) == true
        val payload = if (update) {
            if (!explicit && prefs.getBoolean(PREF_DISMISSED, false)) {
                // foregroundNow is true on the update path so the placeholder promotion in
                // stopQuotes can run before stopping.
                stopQuotes(foregroundNow = true)
                return START_NOT_STICKY
            }
            val next = intent?.getStringExtra(EXTRA_SNAPSHOT)
            // A missing snapshot extra stores an empty string, which parseSnapshot turns into
            // null, so the service stops below and a later sticky restart stops too.
            prefs.edit()
                .putBoolean(PREF_DISMISSED, false)
                .putString(PREF_SNAPSHOT, next ?: "")
                .apply()
            // Marks the app as actively pushing; tick closes the socket and stays idle for the
            // next IDLE_TIMEOUT.
            lastUpdateAt.set(System.currentTimeMillis())
            next
        } else {
            if (prefs.getBoolean(PREF_DISMISSED, false)) {
                stopQuotes(foregroundNow = false)
                return START_NOT_STICKY
            }
            prefs.getString(PREF_SNAPSHOT, null)
        }
        val next = parseSnapshot(payload)
        if (next == null || next.items.isEmpty()) {
            stopQuotes(foregroundNow = update)
            return START_NOT_STICKY
        }
        val previous = snapshot

        // Joined item keys capture both the set and the order; e.g. swapping two items changes the
        // key, dropping stale map entries and closing the socket so tick reopens with new
        // subscriptions.
        val oldKey = previous?.items?.joinToString("|") { it.streamKey } ?: ""
        val newKey = next.items.joinToString("|") { it.streamKey }
        snapshot = next
        if (oldKey != newKey) {
            val keys = next.items
                .map { it.streamKey }
                .toSet()
            basePrices.keys.retainAll(keys)
            latestPrices.keys.retainAll(keys)
            changes.keys.retainAll(keys)
            // Zeroing makes the next active tick fetch baselines for the new items at once.
            lastRefreshAt.set(0L)
            closeSocket()
        }
        // Seeds the maps with the app's own values so a later merge does not fall back to older
        // figures; prices such as "--" or non-positive values are skipped.
        next.items.forEach { item ->
            item.price
                .toDoubleOrNull()
                ?.takeIf { it.isFinite() && it > 0 }
                ?.let { latestPrices[item.streamKey] = it }
            parsePercent(item.change)
                ?.let { changes[item.streamKey] = it }
        }
        // Forced only before the first foreground promotion, so startForeground is always reached;
        // afterwards identical content is skipped.
        postNotification(next, force = !foreground)
        // START_STICKY lets the system restart the service with a null intent, which then rebuilds
        // from the stored snapshot.
        return START_STICKY
    }

    // While the app keeps pushing snapshots, the live socket is not needed.
    private fun tick() {
        if (destroyed.get()) return
        val current = snapshot ?: return
        if (current.items.isEmpty()) return
        val now = System.currentTimeMillis()
        if (now - lastUpdateAt.get() < IDLE_TIMEOUT) {
            if (socket != null) closeSocket()
            return
        }
        // Same format as wsKey, so a change of wsUrl or items makes connectedSameKey false and
        // forces a new socket.
        val key = "${current.wsUrl}|${current.items.joinToString("|") { it.streamKey }}"
        val connectedSameKey = socket != null && wsKey == key
        val receivingMessages = connectedSameKey && now - lastMessageAt.get() < STALE_TIMEOUT
        // Example: if the last attempt was 10 s ago, allowAttempt is false and neither fetch below
        // runs until 15 s have passed.
        val allowAttempt = lastAttemptAt.get() == 0L || now - lastAttemptAt.get() >= MIN_FETCH_INTERVAL
        // Baselines refresh every REFRESH_INTERVAL, or whenever none are known, e.g. right after
        // the items change.
        if ((now - lastRefreshAt.get() >= REFRESH_INTERVAL || basePrices.isEmpty()) && allowAttempt) {
            fetchBaselines(current)
        }
        // A missing, mismatched or 35-second-silent socket is replaced.
        if (!receivingMessages) {
            openSocket(current, key)
            // Rechecked because the fetch above sets lastAttemptAt; on the first active tick that
            // fetch runs, the socket opens, and this check then fails, so at most one fetch
            // happens per tick.
            if (lastAttemptAt.get() == 0L || System.currentTimeMillis() - lastAttemptAt.get() >= MIN_FETCH_INTERVAL) {
                fetchBaselines(current)
            }
        }
    }

    /**
     * Cancels any current socket and starts a new connection under wsLock, so socket and wsKey
     * always change together; the connection completes asynchronously on OkHttp threads.
     */
    private fun openSocket(current: Snapshot, key: String) {
        val httpClient = client ?: return
        synchronized(wsLock) {
            if (destroyed.get()) return
            socket?.cancel()
            socket = null
            wsKey = key
            val request = Request.Builder()
                .url(current.wsUrl)
                .header("Origin", "https://www.market.example")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
                .build()
            // Callbacks compare against the socket field so events from a replaced connection are
            // ignored.
            socket = httpClient.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A connection that opens after being replaced or after destruction closes
                        // itself with the normal closure code.
                        if (destroyed.get() || socket !== webSocket) {
                            webSocket.close(1000, "superseded")
                            return
                        }
                        lastMessageAt.set(System.currentTimeMillis())
                        // One subscribe frame per item, e.g.
                        // {"op":"subscribe","args":"kline@S@E@30m"}.
                        current.items.forEach { webSocket.send(JSONObject().put("op", "subscribe").put("args", it.streamKey).toString()) }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (destroyed.get() || socket !== webSocket) return
                        // Every frame, including the server's "ping" text, counts as activity for
                        // the stale check in tick.
                        lastMessageAt.set(System.currentTimeMillis())
                        if (text == "ping") {
                            webSocket.send("pong")
                            return
                        }
                        handleMessage(text)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        synchronized(wsLock) {
                            // Cleared only if it still points to this socket, so a newer
                            // connection survives and the next tick reconnects only when needed.
                            if (socket === webSocket) socket = null
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        synchronized(wsLock) {
                            if (socket === webSocket) socket = null
                        }
                    }
                }
            )
        }
    }

    private fun closeSocket() {
        synchronized(wsLock) {
            // wsKey is emptied so tick's comparison cannot match a closed socket.
            socket?.close(1000, "idle")
            socket = null
            wsKey = ""
        }
    }

    /**
     * Accepts only successful push frames for kline streams whose data row has at least four
     * entries, taking the fourth as price. The change is computed only when a baseline exists,
     * e.g. anchor 100 and price 102 give 2.0. Malformed frames are ignored.
     */
    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)
            if (json.optString("op") != "push" || !json.optBoolean("success", false)) return
            val args = json.optString("args")
            if (!args.contains("kline@")) return
            val data = json.optJSONArray("data") ?: return
            if (data.length() <= 3) return
            val price = data.optDouble(3, Double.NaN)
            if (!price.isFinite() || price <= 0) return
            latestPrices[args] = price
            val anchor = basePrices[args]
            if (anchor != null && anchor > 0) {
                changes[args] = (price - anchor) / anchor * 100
            }
            // Non-forced, so bursts post at most once per MIN_NOTIFY_INTERVAL; dropped values stay
            // in the maps for the next post.
            pushUpdates(force = false)
        } catch (_: Exception) {}
    }

    /**
     * Runs on the tick thread and blocks for up to one HTTP request per item; lastAttemptAt is set
     * before any request so failures still throttle retries, and destruction ends the loop between
     * items through the non-local return.
     */
    private fun fetchBaselines(current: Snapshot) {
        if (destroyed.get()) return
        lastAttemptAt.set(System.currentTimeMillis())
        var updated = false
        current.items.forEach { item ->
            if (destroyed.get()) return
            fetchKline(current.apiBase, current.appVersion, item)?.let { quote ->
                latestPrices[item.streamKey] = quote.price
                if (quote.anchor > 0) basePrices[item.streamKey] = quote.anchor
                quote.change?.let { changes[item.streamKey] = it }
                updated = true
            }
        }
        // lastRefreshAt advances only when some item returned data, so a total failure retries
        // after MIN_FETCH_INTERVAL rather than REFRESH_INTERVAL.
        if (updated) {
            lastRefreshAt.set(System.currentTimeMillis())
            pushUpdates(force = false)
        }
    }

    /**
     * Requests 25 hourly rows and takes the last row's fourth entry as price; the anchor is the
     * first row's fourth entry, or its third if unusable, or with a single row that row's third.
     * Example: first value 50 and last 55 give (55 - 50) / 50 * 100 = 10. A non-200 status, empty
     * data, short row or parse error returns null.
     */
    private fun fetchKline(apiBase: String, appVersion: String, item: QuoteItem): HttpQuote? {
        val query = "exchange=${encodeParam(item.exchange)}&symbol=${encodeParam(item.symbol)}" +
            "&interval=1h&size=25&side=to&exchangeType=${if (item.spot) "SPOT" else "SWAP"}"
        val connection = try {
            (URL("$apiBase/api/kline/list?$query").openConnection() as HttpURLConnection)
        } catch (_: Exception) {
            return null
        }
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = HTTP_TIMEOUT
            connection.readTimeout = HTTP_TIMEOUT
            connection.setRequestProperty("appkey", buildAppKey())
            connection.setRequestProperty("client", "android")
            connection.setRequestProperty("app-version", appVersion)
            // Reading responseCode sends the request, so all headers must be set before it.
            if (connection.responseCode != 200) return null
            val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            val data = JSONObject(body).optJSONArray("data") ?: return null
            if (data.length() == 0) return null
            val latest = data.getJSONArray(data.length() - 1)
            if (latest.length() <= 3) return null
            val price = latest.optDouble(3, Double.NaN)
            if (!price.isFinite() || price <= 0) return null
            val previous = if (data.length() > 1) data.getJSONArray(0) else latest
            val anchor = if (data.length() > 1) {
                val close = if (previous.length() > 3) previous.optDouble(3, Double.NaN) else Double.NaN
                if (close.isFinite() && close > 0) {
                    close
                } else if (previous.length() > 2) {
                    previous.optDouble(2, Double.NaN)
                } else {
                    Double.NaN
                }
            } else if (latest.length() > 2) {
                latest.optDouble(2, Double.NaN)
            } else {
                Double.NaN
            }
            // Without a positive anchor the price itself is used, so change is 0 and the item
            // still counts as a quote.
            val anchorOrPrice = if (anchor.isFinite() && anchor > 0) anchor else price
            HttpQuote(
                price = price,
                change = if (anchorOrPrice != 0.0) (price - anchorOrPrice) / anchorOrPrice * 100 else null,
                anchor = anchorOrPrice
            )
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path once the connection exists, including the early returns.
            connection.disconnect()
        }
    }

    /**
     * Keeps characters such as spaces or '&' in exchange or symbol from breaking the query.
     */
    private fun encodeParam(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Moves the first 8 characters of the key to its end and appends a shifted timestamp.
    private fun buildAppKey(): String {
        val secret = "YOUR_APP_KEY"
        val head = secret.substring(0, 8)
        // replace removes every occurrence of the leading eight characters, not only the first.
        val key = secret.replace(head, "") + head
        val now = System.currentTimeMillis() + 1111111111111L
        // NO_WRAP keeps the encoded value on one line so it fits in a single header.
        return Base64.encodeToString("$key|${now}159".toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Builds formatted items from the live maps in a copy, leaving the stored snapshot untouched;
     * items without valid live data keep the app's strings.
     */
    private fun pushUpdates(force: Boolean) {
        if (destroyed.get()) return
        val current = snapshot ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastNotifyAt.get() < MIN_NOTIFY_INTERVAL) return
        postNotification(
            current.copy(
                items = current.items.map { item ->
                    val price = latestPrices[item.streamKey]
                    val change = changes[item.streamKey]
                    item.copy(
                        price = if (price != null && price.isFinite() && price > 0) formatPrice(price) else item.price,
                        change = if (change != null && change.isFinite()) formatChange(change) else item.change,
                        up = if (change != null && change.isFinite()) change >= -0.005 else item.up
                    )
                }
            ),
            force
        )
    }

    /**
     * The fingerprint covers every displayed field; building and posting inside the lock
     * serializes posts from the main, tick and OkHttp threads.
     */
    private fun postNotification(snapshot: Snapshot, force: Boolean) {
        val fingerprint = buildString {
            append(snapshot.upGreen)
            append('|')
            append(snapshot.zh)
            append('|')
            snapshot.items.forEach {
                append(it.name)
                append(':')
                append(it.exchange)
                append(':')
                append(it.price)
                append(':')
                append(it.change)
                append(':')
                append(it.up)
                append(',')
            }
        }
        synchronized(notifyLock) {
            if (destroyed.get()) return
            if (!force && fingerprint == lastNotifiedKey) return
            val built = buildNotification(snapshot)
            lastNotifiedKey = fingerprint
            lastNotifyAt.set(System.currentTimeMillis())
            // The first post must go through startForeground to promote the service; later ones
            // replace the notification with the same id.
            if (!foreground) {
                startForegroundCompat(built)
                foreground = true
            } else {
                (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.notify(NOTIFY_ID, built)
            }
        }
    }

    private fun startForegroundCompat(notification: Notification) {
        // API 34 requires a foreground service type when starting foreground; older versions use
        // the plain call.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(this, NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFY_ID, notification)
        }
    }

    /**
     * Tears down the socket and snapshot, removes the notification and stops the service. When
     * foregroundNow is set and the service was never promoted, a placeholder is promoted first on
     * API 26+, since a service started through startForegroundService is expected to call
     * startForeground; a failure there is ignored.
     */
    private fun stopQuotes(foregroundNow: Boolean) {
        closeSocket()
        snapshot = null
        synchronized(notifyLock) {
            lastNotifiedKey = ""
            if (!foreground && foregroundNow && Build.VERSION.SDK_INT >= 26) {
                try {
                    startForegroundCompat(buildPlaceholderNotification())
                    foreground = true
                } catch (_: Exception) {}
            }
            if (foreground) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                foreground = false
            }
            NotificationManagerCompat.from(this).cancel(NOTIFY_ID)
        }
        stopSelf()
    }

    /**
     * Needs at least one item, which onStartCommand guarantees. One item gets a title and price
     * line; two get one row each with change text; three or four share two rows without change
     * text; with more than one, the expanded view lists all.
     */
    private fun buildNotification(snapshot: Snapshot): Notification {
        val items = snapshot.items
        val primary = items.first()
        // The two fixed colors swap when upGreen is false.
        val upColor = if (snapshot.upGreen) 0xFF0ECB81.toInt() else 0xFFF6465D.toInt()
        val downColor = if (snapshot.upGreen) 0xFFF6465D.toInt() else 0xFF0ECB81.toInt()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Extras identify the first item so tapping opens the app on that instrument.
            putExtra("watch_exchange", primary.exchange)
            putExtra("watch_symbol", primary.symbol)
            putExtra("watch_base", primary.name)
            putExtra("watch_type", if (primary.spot) "SPOT" else "SWAP")
        }
        // Distinct request codes keep the open and dismiss intents from replacing each other;
        // FLAG_UPDATE_CURRENT refreshes the extras on every rebuild.
        val pendingOpen = PendingIntent.getActivity(
            this,
            NOTIFY_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val dismissIntent = Intent(this, QuoteNotificationService::class.java).apply {
            action = ACTION_DISMISS
        }
        val pendingDismiss = PendingIntent.getService(
            this,
            NOTIFY_ID + 1,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingOpen)
            .addAction(0, if (snapshot.zh) "关闭" else "Close", pendingDismiss)
        logo?.let { builder.setLargeIcon(it) }

        if (items.size == 1) {
            val title = primary.name + if (snapshot.zh) " 实时行情" else " Live Quote"
            val line1 = SpannableStringBuilder()
            displayExchange(primary.exchange).takeIf { it.isNotEmpty() }?.let {
                line1.append(it).append(": ")
            }
            val priceStart = line1.length
            line1.append(primary.price)
            // The price is colored only when a change string exists, matching the change text
            // color.
            val changeColor = primary.change.takeIf { it.isNotEmpty() }?.let { if (primary.up) upColor else downColor }
            line1.setSpan(StyleSpan(Typeface.BOLD), priceStart, line1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            changeColor?.let { line1.setSpan(ForegroundColorSpan(it), priceStart, line1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            if (primary.change.isNotEmpty()) {
                line1.append("  ")
                val changeStart = line1.length
                line1.append(primary.change)
                line1.setSpan(
                    ForegroundColorSpan(if (primary.up) upColor else downColor),
                    changeStart,
                    line1.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            builder.setContentTitle(title)
            builder.setContentText(line1)
        } else {
            if (items.size == 2) {
                builder.setContentTitle(buildCompactLine(listOf(items[0]), upColor, downColor, twoRows = true))
                builder.setContentText(buildCompactLine(listOf(items[1]), upColor, downColor, twoRows = true))
            } else {
                val line1 = buildCompactLine(items.take(2), upColor, downColor, twoRows = false)
                val line2 = buildCompactLine(items.drop(2), upColor, downColor, twoRows = false)
                builder.setContentTitle(line1)
                builder.setContentText(line2)
            }
            builder.setStyle(
                NotificationCompat
                    .InboxStyle()
                    .setBigContentTitle(if (snapshot.zh) "Marketly 实时行情" else "Marketly Live Quotes")
                    .let { style ->
                        items.forEach { style.addLine(buildExpandedLine(it, upColor, downColor)) }
                        style
                    }
            )
        }
        return builder.build()
    }

    /**
     * Joins items with " · ", bolding names and coloring prices by direction; change text is
     * appended only in twoRows mode, where each row holds one item.
     */
    private fun buildCompactLine(
        items: List<QuoteItem>,
        upColor: Int,
        downColor: Int,
        twoRows: Boolean
    ): CharSequence {
        val line = SpannableStringBuilder()
        items.forEachIndexed { index, item ->
            if (index > 0) line.append(" · ")
            val nameStart = line.length
            line.append(item.name)
            line.setSpan(StyleSpan(Typeface.BOLD), nameStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            line.append(' ')
            val priceStart = line.length
            line.append(item.price)
            if (item.change.isNotEmpty()) {
                val color = if (item.up) upColor else downColor
                line.setSpan(ForegroundColorSpan(color), priceStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (twoRows) {
                    line.append(' ')
                    val changeStart = line.length
                    line.append(item.change)
                    line.setSpan(ForegroundColorSpan(color), changeStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return line
    }

    /**
     * Bold name and price, price and change colored when a change exists, then the display
     * exchange name.
     */
    private fun buildExpandedLine(item: QuoteItem, upColor: Int, downColor: Int): CharSequence {
        val line = SpannableStringBuilder()
        val nameStart = line.length
        line.append(item.name)
        line.setSpan(StyleSpan(Typeface.BOLD), nameStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        line.append("  ")
        val priceStart = line.length
        line.append(item.price)
        line.setSpan(StyleSpan(Typeface.BOLD), priceStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (item.change.isNotEmpty()) {
            val color = if (item.up) upColor else downColor
            line.setSpan(ForegroundColorSpan(color), priceStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            line.append("  ")
            val changeStart = line.length
            line.append(item.change)
            line.setSpan(ForegroundColorSpan(color), changeStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        displayExchange(item.exchange).takeIf { it.isNotEmpty() }?.let {
            line.append("  ·  ").append(it)
        }
        return line
    }

    /**
     * Minimal notification used only to satisfy foreground promotion just before stopQuotes
     * removes it.
     */
    private fun buildPlaceholderNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    /**
     * Tries the logo, then the launcher icon; scales to 48 dp clamped to 64–192 px, e.g. density
     * 2.0 gives 96 px and density 1.0 gives 64. The source is recycled only when scaling produced
     * a new bitmap.
     */
    private fun loadLogo(): Bitmap? = try {
        val source = BitmapFactory.decodeResource(resources, R.drawable.coinank_logo)
            ?: BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            ?: return null
        val size = (48 * resources.displayMetrics.density).toInt().coerceIn(64, 192)
        if (source.width == size && source.height == size) {
            source
        } else {
            val result = Bitmap.createScaledBitmap(source, size, size, true)
            if (result != source) {
                source.recycle()
            }
            result
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Precision drops as price grows: 1234.5 → "1234.50", 2.5 → "2.5000", 0.01234 → "0.012340";
     * Locale.US keeps '.' as decimal separator.
     */
    private fun formatPrice(price: Double): String = when {
        price >= 1000 -> String.format(Locale.US, "%.2f", price)
        price >= 1 -> String.format(Locale.US, "%.4f", price)
        else -> String.format(Locale.US, "%.6f", price)
    }

    /**
     * Magnitudes under 0.005 become unsigned "0.00%"; 1.234 → "+1.23%", -2.0 → "-2.00%".
     */
    private fun formatChange(change: Double): String {
        if (!change.isFinite() || abs(change) < 0.005) return "0.00%"
        val sign = if (change > 0) "+" else ""
        return String.format(Locale.US, "%s%.2f%%", sign, change)
    }

    /**
     * Changes one exchange name's spelling for display only; keys and requests keep the stored
     * value.
     */
    private fun displayExchange(value: String): String = when {
        value == "Okex" -> "Okx"
        else -> value
    }

    /**
     * Parses app strings: "+1.23%" → 1.23, " -0.5% " → -0.5, "--" → null.
     */
    private fun parsePercent(value: String): Double? =
        value.trim()
            .removeSuffix("%")
            .removePrefix("+")
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() }

    /**
     * Reads at most the first four entries of "items", skipping non-objects and entries missing
     * name, exchange or symbol; returns null for blank text, bad JSON or no valid items. spot is
     * true only for "1"; up and upGreen are false only for "0".
     */
    private fun parseSnapshot(text: String?): Snapshot? {
        if (text.isNullOrBlank()) return null
        return try {
            val json = JSONObject(text)
            val array = json.optJSONArray("items") ?: JSONArray()
            val items = (0 until minOf(array.length(), 4)).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val name = item.optString("name").trim()
                val exchange = item.optString("exchange").trim()
                val symbol = item.optString("symbol").trim()
                if (name.isEmpty() || exchange.isEmpty() || symbol.isEmpty()) return@mapNotNull null
                QuoteItem(
                    name = name,
                    exchange = exchange,
                    symbol = symbol,
                    spot = item.optString("spot") == "1",
                    price = item.optString("price", "--"),
                    change = item.optString("change", ""),
                    up = item.optString("up", "1") != "0"
                )
            }
            if (items.isEmpty()) return null
            // A trailing slash is dropped so "/api/kline/list" can be appended; a value without an
            // http or https scheme is replaced by the default.
            val apiBase = json.optString("apiBase", "").trim().trimEnd('/')
            val normalizedApiBase = if (apiBase.startsWith("https://") || apiBase.startsWith("http://")) {
                apiBase
            } else {
                "https://api.market.example"
            }
            val wsUrl = json.optString("wsUrl", "").trim()
            val normalizedWsUrl = if (wsUrl.startsWith("wss://") || wsUrl.startsWith("ws://")) {
                wsUrl
            } else {
                "wss://market.example/wsKline/wsKline"
            }
            Snapshot(
                upGreen = json.optString("upGreen", "1") != "0",
                zh = json.optBoolean("zh", Locale.getDefault().language == "zh"),
                apiBase = normalizedApiBase,
                wsUrl = normalizedWsUrl,
                appVersion = json.optString("appVersion", "").trim().ifEmpty { "503011" },
                items = items
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * An existing channel is left untouched, so edits to its name, importance or sound here only
     * reach devices where it does not yet exist.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (manager.getNotificationChannel(CHANNEL) != null) return
        val zh = Locale.getDefault().language == "zh"
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                if (zh) "通知栏实时行情" else "Live Market Ticker",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = if (zh) "在通知栏和锁屏持续展示自选实时价格（静音不打扰）" else "Persistent silent real-time prices in the notification shade"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }

    companion object {
        private const val NOTIFY_ID = 41021
        private const val CHANNEL = "coinank_quote_bar"
        private const val PREFS = "QuoteNotification"
        private const val PREF_SNAPSHOT = "snapshot"
        private const val PREF_DISMISSED = "dismissed_by_user"
        private const val EXTRA_SNAPSHOT = "snapshot"
        private const val EXTRA_EXPLICIT_START = "explicit_start"
        private const val ACTION_UPDATE = "com.mimebex.ankapp.action.QUOTE_NOTIFICATION_UPDATE"
        private const val ACTION_DISMISS = "com.mimebex.ankapp.action.QUOTE_NOTIFICATION_DISMISS"
        private const val ACTION_STOP = "com.mimebex.ankapp.action.QUOTE_NOTIFICATION_STOP"
        private const val HTTP_TIMEOUT = 5000
        /**
         * 15 minutes, 900,000 ms.
         */
        private const val REFRESH_INTERVAL = 15 * 60 * 1000L
        private const val MIN_NOTIFY_INTERVAL = 1500L
        private const val IDLE_TIMEOUT = 12_000L
        private const val STALE_TIMEOUT = 35_000L
        private const val MIN_FETCH_INTERVAL = 15_000L

        /**
         * Static so the app can register it without a service instance; invoked only on the
         * dismiss path.
         */
        @Volatile
        private var dismissListener: (() -> Unit)? = null

        /**
         * Reads and clears the dismissed flag, so it returns true once per dismissal.
         */
        fun consumeDismissed(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val dismissed = prefs.getBoolean(PREF_DISMISSED, false)
            if (dismissed) {
                prefs.edit().putBoolean(PREF_DISMISSED, false).apply()
            }
            return dismissed
        }

        fun setDismissListener(listener: (() -> Unit)?) {
            dismissListener = listener
        }

        /**
         * A daemon thread never keeps the process alive on its own.
         */
        private fun newThread(task: Runnable): Thread =
            Thread(task, "quote-notification-bg").apply {
                isDaemon = true
            }
    }
}
