/*
 * Draws a home-screen widget of market quotes, first from a JSON snapshot kept in shared
 * preferences and then from a network refresh. An update broadcast reaches onReceive, which draws
 * the cached snapshot at once. Unless the cache-only extra is set, goAsync keeps the receiver
 * alive while a background thread rebuilds the snapshot by fetching candles for each item in
 * parallel, then draws again. publish maps a Snapshot onto a five-row list when rowStyle is true,
 * or otherwise onto a square grid sized by resolveGridDim. The view-id tables in the companion tie
 * list positions to views, so quote i always lands in cell i.
 */
package com.mimebex.ankapp

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.RemoteViews

import com.coinsoho.app.R

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.math.abs
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * rowStyle is open, so a subclass can override it to switch the layout, the cell count, the fetch
 * limit and the PendingIntent request codes.
 */
open class WatchWidgetProvider : AppWidgetProvider() {

    /**
     * quotes is positional: a null entry is an empty cell at that index. gridMode "3", "4" or "5"
     * forces a grid size, and any other value counts filled quotes.
     */
    data class Snapshot(
        val gridMode: String = "auto",
        val upGreen: Boolean = true,
        val quotes: List<Quote?> = emptyList(),
    )

    /**
     * change is a display string such as "+1.50%", and an empty one renders white. The sign of
     * tick picks a bright flash colour: positive means up, negative means down, and zero means no
     * flash.
     */
    data class Quote(
        val name: String,
        val exchange: String,
        val symbol: String,
        val spot: Boolean,
        val price: String,
        val change: String,
        val up: Boolean,
        val tick: Int,
    )

    /**
     * Other actions go to super, which dispatches onUpdate and the other callbacks. A broadcast
     * without widget ids returns without drawing anything.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
            return
        }
        val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: return
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val cached = cachedSnapshot(appContext)
        /**
         * Drawing the cached data first means the widget shows something before the refresh, which
         * may block for several seconds.
         */
        publish(appContext, manager, ids, cached)
        if (intent.getBooleanExtra(EXTRA_CACHE_ONLY, false)) return
        /**
         * finish sits in finally, so the broadcast is released even when the refresh throws.
         */
        val pending = goAsync()
        dispatchExecutor.execute {
            try {
                publish(appContext, manager, ids, refreshSnapshot(appContext))
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * This path only redraws cached data and starts no network fetch.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val appContext = context.applicationContext
        publish(appContext, appWidgetManager, appWidgetIds, cachedSnapshot(context))
    }

    private fun publish(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        snapshot: Snapshot,
    ) {
        val quotes = snapshot.quotes
        // In row mode gridDim is unused and the cell count is fixed at 5. In grid mode the count
        // is the square, so a gridDim of 4 gives 16 cells.
        val gridDim = if (rowStyle) 0 else resolveGridDim(snapshot)
        val maxCells = if (rowStyle) 5 else gridDim * gridDim
        // Only 4 and 5 have their own layouts, so a gridDim of 3 falls to the base layout.
        val layoutRes =
            when {
                rowStyle -> R.layout.watch_widget_row
                gridDim == 5 -> R.layout.watch_widget_5x5
                gridDim == 4 -> R.layout.watch_widget_4x4
                else -> R.layout.watch_widget
            }
        // When upGreen is false the colour convention flips: rising prices use red and falling
        // ones use green, for both normal and flash colours.
        val up = snapshot.upGreen
        val normalUp = if (up) COLOR_GREEN else COLOR_RED
        val normalDown = if (up) COLOR_RED else COLOR_GREEN
        val flashUp = if (up) COLOR_GREEN_BRIGHT else COLOR_RED_BRIGHT
        val flashDown = if (up) COLOR_RED_BRIGHT else COLOR_GREEN_BRIGHT
        val flashUpBg = if (up) R.drawable.watch_cell_bg_green else R.drawable.watch_cell_bg_red
        val flashDownBg = if (up) R.drawable.watch_cell_bg_red else R.drawable.watch_cell_bg_green

        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, layoutRes)
            // This checks the whole quote list, not only the first maxCells entries.
            val hasAny = quotes.any { it != null }
            views.setViewVisibility(
                R.id.watch_widget_empty,
                if (hasAny) View.GONE else View.VISIBLE,
            )
            for (idx in 0 until maxCells) {
                val q = quotes.getOrNull(idx)
                val cellId = CELL_IDS[idx]
                // Missing rows are GONE, so the list collapses. Missing grid cells are INVISIBLE,
                // so the remaining cells keep their grid positions.
                views.setViewVisibility(
                    cellId,
                    if (q == null) (if (rowStyle) View.GONE else View.INVISIBLE) else View.VISIBLE,
                )
                if (q == null) continue
                views.setTextViewText(NAME_IDS[idx], q.name)
                views.setTextViewText(PRICE_IDS[idx], q.price)
                val normalTextColor =
                    when {
                        q.change.isEmpty() -> COLOR_WHITE
                        q.up -> normalUp
                        else -> normalDown
                    }
                val textColor =
                    when {
                        q.tick > 0 -> flashUp
                        q.tick < 0 -> flashDown
                        else -> normalTextColor
                    }
                // The host reapplies these views onto the cell it already shows, so a zero tick
                // sets the layout's own background back over an earlier flash.
                val bgRes =
                    when {
                        q.tick > 0 -> flashUpBg
                        q.tick < 0 -> flashDownBg
                        else -> R.color.watch_cell_bg
                    }
                views.setInt(cellId, "setBackgroundResource", bgRes)
                views.setTextColor(PRICE_IDS[idx], textColor)
                if (rowStyle) {
                    views.setTextViewText(CHANGE_IDS[idx], q.change)
                    // The change text always keeps the normal colour, even when the price is
                    // flashing.
                    views.setTextColor(CHANGE_IDS[idx], normalTextColor)
                }
                val launchIntent =
                    Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("watch_exchange", q.exchange)
                        putExtra("watch_symbol", q.symbol)
                        putExtra("watch_base", q.name)
                        putExtra("watch_type", if (q.spot) "SPOT" else "SWAP")
                    }
                // Each cell needs its own request code, otherwise FLAG_UPDATE_CURRENT would make
                // cells share one PendingIntent and overwrite each other's extras. The offset
                // keeps row codes apart from grid codes: cell 2 gets 102 in row mode and 2 in grid
                // mode.
                val requestCode = idx + if (rowStyle) 100 else 0
                val pending = PendingIntent.getActivity(
                    context,
                    requestCode,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                views.setOnClickPendingIntent(cellId, pending)
            }
            // A tap outside any cell opens MainActivity with no extras. Codes 80 and 180 lie
            // outside the cell ranges 0–24 and 100–104.
            val fallback = Intent(context, MainActivity::class.java)
            views.setOnClickPendingIntent(
                R.id.watch_widget_root,
                PendingIntent.getActivity(
                    context,
                    if (rowStyle) 180 else 80,
                    fallback,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Returns a list padded with nulls to exactly MAX_ITEMS entries. Items past 25 are ignored,
     * and malformed JSON yields the default empty Snapshot. Stored ticks are kept, so the cached
     * draw can flash.
     */
    private fun cachedSnapshot(context: Context): Snapshot {
        val prefs = context.getSharedPreferences("WatchWidget", Context.MODE_PRIVATE)
        val json = prefs.getString("watch_snapshot", null)
        if (json.isNullOrEmpty()) return Snapshot()
        return try {
            val root = JSONObject(json)
            val grid = root.optString("gridMode", "auto")
            // upGreen is stored as a string. Only "0" turns it off, and a missing value counts as
            // true.
            val upGreen = root.optString("upGreen", "1") != "0"
            // With no items array, the quote list is empty and the empty placeholder shows.
            val items = root.optJSONArray("items") ?: return Snapshot(grid, upGreen)
            val list = ArrayList<Quote?>(MAX_ITEMS)
            repeat(MAX_ITEMS) { list.add(null) }
            for (i in 0 until min(items.length(), MAX_ITEMS)) {
                val item = items.optJSONObject(i) ?: continue
                list[i] = parseCachedItem(item, stripTicks = false)
            }
            Snapshot(grid, upGreen, list)
        } catch (_: Exception) {
            Snapshot()
        }
    }

    private fun refreshSnapshot(context: Context): Snapshot {
        val prefs = context.getSharedPreferences("WatchWidget", Context.MODE_PRIVATE)
        // A missing preference returns the default Snapshot. An empty string reaches JSONObject,
        // which throws, and the catch then falls back to cachedSnapshot.
        val json = prefs.getString("watch_snapshot", null) ?: return Snapshot()
        return try {
            val root = JSONObject(json)
            val grid = root.optString("gridMode", "auto")
            val upGreen = root.optString("upGreen", "1") != "0"
            // Trailing slashes are trimmed so the path joins cleanly. Values without an http or
            // https scheme are replaced by the built-in base.
            val apiBase = root.optString("apiBase", "").trim().trimEnd('/').let {
                if (it.startsWith("https://") || it.startsWith("http://")) it else "https://api.market-data.example"
            }
            val appVersion = root.optString("appVersion", "").trim().ifEmpty { "503011" }
            val items = root.optJSONArray("items") ?: return Snapshot(grid, upGreen)
            // In row mode only the first 5 items are fetched and returned.
            val maxCells = if (rowStyle) 5 else MAX_ITEMS
            val quotes = (0 until min(items.length(), maxCells)).map { items.optJSONObject(it) }
            val results = AtomicReferenceArray<Quote?>(maxCells)
            // Only items with a non-empty name get a fetch. Each keeps its original index, so the
            // results stay positional: items [A, null, C] give work [(0, A), (2, C)].
            val work = quotes.mapIndexedNotNull { index, item ->
                if (item != null && item.optString("name").isNotEmpty()) index to item else null
            }
            if (work.isEmpty()) {
                return Snapshot(grid, upGreen, List(maxCells) { null })
            }
            // Each task counts down in its finally block, so the latch reaches zero even when a
            // task throws.
            val latch = CountDownLatch(work.size)
            work.forEach { (index, item) ->
                fetchExecutor.execute {
                    try {
                        val name = item.optString("name")
                        val fallbackPrice = item.optString("price", "--")
                        // When fetchQuote returns null (missing exchange or symbol, a non-200
                        // reply, or unusable data), the stored price and change are used with tick
                        // 0.
                        val fetched = fetchQuote(item, apiBase, appVersion)
                        val price = fetched?.first ?: fallbackPrice
                        val change = fetched?.second ?: item.optString("change")
                        val exchange = item.optString("exchange")
                        val symbol = item.optString("symbol")
                        val spot = item.optString("spot") == "1"
                        // up is taken from the change text: an empty change or one without a
                        // leading minus counts as up.
                        val up = change.isEmpty() || !change.startsWith("-")
                        results.set(
                            index,
                            Quote(name, exchange, symbol, spot, price, change, up, tick = 0),
                        )
                    } catch (_: Exception) {
                        // On an exception the cached values are used, with the tick stripped so
                        // the refreshed draw does not flash again.
                        results.set(index, parseCachedItem(item, stripTicks = true))
                    } finally {
                        latch.countDown()
                    }
                }
            }
            // The await returns after at most 8 seconds and its result is ignored. Unfinished
            // tasks keep running on the fetch pool.
            latch.await(8, TimeUnit.SECONDS)
            // Items whose fetch did not finish in time fall back to their cached values.
            work.forEach { (index, item) ->
                if (results[index] == null) {
                    // compareAndSet writes only while the slot is still null, so a task that
                    // finishes after the check keeps its own result.
                    results.compareAndSet(index, null, parseCachedItem(item, stripTicks = true))
                }
            }
            // The results are read once here, so any later writes by slow tasks are not drawn.
            val list = (0 until maxCells).map { results[it] }
            Snapshot(grid, upGreen, list)
        } catch (_: Exception) {
            // Any failure falls back to the cached snapshot, with its stored ticks.
            cachedSnapshot(context)
        }
    }

    /**
     * Returns null for an item with no name. up is true unless the stored value is "0", and a
     * non-numeric tick becomes 0. stripTicks forces a tick of 0.
     */
    private fun parseCachedItem(item: JSONObject, stripTicks: Boolean): Quote? {
        val name = item.optString("name")
        if (name.isEmpty()) return null
        return Quote(
            name = name,
            exchange = item.optString("exchange"),
            symbol = item.optString("symbol"),
            spot = item.optString("spot") == "1",
            price = item.optString("price", "--"),
            change = item.optString("change"),
            up = item.optString("up") != "0",
            tick = if (stripTicks) 0 else item.optString("tick", "0").toIntOrNull() ?: 0,
        )
    }

    /**
     * Requests 25 hourly candles and reads each candle as an array. Index 3 of the last candle is
     * the current price, and the result is a pair of formatted price and change text. It returns
     * null on a missing field, a non-200 reply, bad JSON or a non-positive price.
     */
    private fun fetchQuote(item: JSONObject, apiBase: String, appVersion: String): Pair<String, String>? {
        val exchange = item.optString("exchange")
        val symbol = item.optString("symbol")
        if (exchange.isEmpty() || symbol.isEmpty()) return null
        val spot = item.optString("spot") == "1"
        val query =
            "exchange=${enc(exchange)}&symbol=${enc(symbol)}&interval=1h&size=25&side=to" +
                "&exchangeType=${if (spot) "SPOT" else "SWAP"}"
        val url = URL("$apiBase/api/kline/list?$query")
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                // appKey is called on each request, so every request carries a token built from
                // the current time.
                setRequestProperty("appkey", appKey())
                setRequestProperty("client", "android")
                setRequestProperty("app-version", appVersion)
            }
            // The early return still runs finally, so the connection is disconnected.
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            val data = root.optJSONArray("data") ?: return null
            if (data.length() == 0) return null
            val last = data.getJSONArray(data.length() - 1)
            // The last candle must have at least four entries for index 3 to exist.
            if (last.length() <= 3) return null
            val currentPrice = last.optDouble(3, Double.NaN)
            if (!currentPrice.isFinite() || currentPrice <= 0.0) return null

            // Reference price: first candle's close, else its open, else the current price.
            var openPrice = currentPrice
            val first = data.getJSONArray(0)
            // With several candles the reference is index 3 of the first candle. With one candle
            // it is index 2 of that candle. If that value is invalid, index 2 of the first candle
            // is tried. If that also fails, the reference stays at the current price, which gives
            // a change of "0.00%".
            val rawOpen =
                when {
                    data.length() > 1 ->
                        when {
                            first.length() > 3 -> first.optDouble(3, Double.NaN)
                            else -> Double.NaN
                        }
                    else ->
                        if (last.length() > 2) last.optDouble(2, Double.NaN) else Double.NaN
                }
            if (rawOpen.isFinite() && rawOpen > 0.0) {
                openPrice = rawOpen
            } else if (first.length() > 2) {
                val firstOpen = first.optDouble(2, Double.NaN)
                if (firstOpen.isFinite() && firstOpen > 0.0) {
                    openPrice = firstOpen
                }
            }

            // For example, a reference of 100 and a current price of 101.5 give 1.5, formatted as
            // "+1.50%". A move below 0.005 in either direction prints "0.00%". Negative values get
            // no added sign because the format already prints the minus, so -2.5 becomes "-2.50%".
            val changePct =
                if (openPrice != 0.0) ((currentPrice - openPrice) / openPrice) * 100.0
                else 0.0
            val change =
                if (changePct.isFinite() && abs(changePct) >= 0.005) {
                    val sign = if (changePct > 0) "+" else ""
                    "$sign${String.format(Locale.US, "%.2f", changePct)}%"
                } else {
                    "0.00%"
                }
            formatPrice(currentPrice) to change
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 65000.123 becomes "65000.12", 1.5 becomes "1.5000" and 0.0123 becomes "0.012300". This uses
     * the default locale, unlike the change text, so the decimal separator can differ between the
     * two.
     */
    private fun formatPrice(price: Double): String =
        when {
            price >= 1000 -> String.format("%.2f", price)
            price >= 1 -> String.format("%.4f", price)
            else -> String.format("%.6f", price)
        }

    /**
     * An explicit mode wins. Otherwise the non-null quotes are counted: 9 gives 3, 10 gives 4, and
     * 17 gives 5.
     */
    private fun resolveGridDim(snapshot: Snapshot): Int {
        when (snapshot.gridMode) {
            "3" -> return 3
            "4" -> return 4
            "5" -> return 5
        }
        val count = snapshot.quotes.count { it != null }
        return when {
            count > 16 -> 5
            count > 9 -> 4
            else -> 3
        }
    }

    // Request token: rearranged key, shifted timestamp and a fixed suffix, Base64-encoded.
    private fun appKey(): String {
        // The token embeds the current time, so it differs on every call.
        val prefix = "YOUR_KEY_PREFIX"
        val s = "YOUR_APP_KEY".replace(prefix, "") + prefix
        val t = System.currentTimeMillis() + 1111111111111L
        val text = "$s|${t}159"
        return Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Uses form encoding, which turns a space into '+'.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        const val EXTRA_CACHE_ONLY = "cache_only"
        // Matches the 25 entries in each cell table, which is a 5x5 grid.
        private const val MAX_ITEMS = 25
        // The cached pool gives each in-flight refresh its own thread. The fixed pool caps
        // concurrent requests at 6 across all refreshes, so with 25 items some requests wait in
        // the queue under the 8-second latch.
        private val dispatchExecutor: ExecutorService = Executors.newCachedThreadPool()
        private val fetchExecutor: ExecutorService = Executors.newFixedThreadPool(6)

        // These tables must hold at least MAX_ITEMS ids. CHANGE_IDS holds only 5 because it is
        // used only in row mode, where the cell count is 5.
        private val CELL_IDS = intArrayOf(
            R.id.watch_cell_0, R.id.watch_cell_1, R.id.watch_cell_2, R.id.watch_cell_3, R.id.watch_cell_4,
            R.id.watch_cell_5, R.id.watch_cell_6, R.id.watch_cell_7, R.id.watch_cell_8, R.id.watch_cell_9,
            R.id.watch_cell_10, R.id.watch_cell_11, R.id.watch_cell_12, R.id.watch_cell_13, R.id.watch_cell_14,
            R.id.watch_cell_15, R.id.watch_cell_16, R.id.watch_cell_17, R.id.watch_cell_18, R.id.watch_cell_19,
            R.id.watch_cell_20, R.id.watch_cell_21, R.id.watch_cell_22, R.id.watch_cell_23, R.id.watch_cell_24,
        )
        private val NAME_IDS = intArrayOf(
            R.id.watch_name_0, R.id.watch_name_1, R.id.watch_name_2, R.id.watch_name_3, R.id.watch_name_4,
            R.id.watch_name_5, R.id.watch_name_6, R.id.watch_name_7, R.id.watch_name_8, R.id.watch_name_9,
            R.id.watch_name_10, R.id.watch_name_11, R.id.watch_name_12, R.id.watch_name_13, R.id.watch_name_14,
            R.id.watch_name_15, R.id.watch_name_16, R.id.watch_name_17, R.id.watch_name_18, R.id.watch_name_19,
            R.id.watch_name_20, R.id.watch_name_21, R.id.watch_name_22, R.id.watch_name_23, R.id.watch_name_24,
        )
        private val PRICE_IDS = intArrayOf(
            R.id.watch_price_0, R.id.watch_price_1, R.id.watch_price_2, R.id.watch_price_3, R.id.watch_price_4,
            R.id.watch_price_5, R.id.watch_price_6, R.id.watch_price_7, R.id.watch_price_8, R.id.watch_price_9,
            R.id.watch_price_10, R.id.watch_price_11, R.id.watch_price_12, R.id.watch_price_13, R.id.watch_price_14,
            R.id.watch_price_15, R.id.watch_price_16, R.id.watch_price_17, R.id.watch_price_18, R.id.watch_price_19,
            R.id.watch_price_20, R.id.watch_price_21, R.id.watch_price_22, R.id.watch_price_23, R.id.watch_price_24,
        )
        private val CHANGE_IDS = intArrayOf(
            R.id.watch_change_0, R.id.watch_change_1, R.id.watch_change_2, R.id.watch_change_3, R.id.watch_change_4,
        )

        // The ARGB literals exceed the Int range and so are Long. toInt keeps the same 32 bits as
        // a colour int.
        private const val COLOR_GREEN = 0xFF0ECB81.toInt()
        private const val COLOR_GREEN_BRIGHT = 0xFF3DF5A8.toInt()
        private const val COLOR_RED = 0xFFF6465D.toInt()
        private const val COLOR_RED_BRIGHT = 0xFFFF6B7E.toInt()
        private const val COLOR_WHITE = 0xFFEAECEF.toInt()
    }

    /**
     * Read by publish and refreshSnapshot to choose the layout, the cell count, the fetch limit
     * and the request codes.
     */
    open val rowStyle: Boolean = false
}
