/*
 * Draws WatchWidgetProvider and WatchWidgetRowProvider through Host.drawWidget, mostly with
 * cacheOnly so only the stored snapshot is used. The tests check cell texts, colours, visibility,
 * layout size by gridMode or item count, the placeholder, a refresh from a MarketServer, and the
 * activity intent a tapped cell starts. Items here carry spot "1" and a tick field.
 */
package com.mimebex.ankapp

import android.view.View
import marketserver.MarketServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchWidgetProviderTest {
    private val host = Host()

    private fun item(name: String, tick: String = "0", up: String = "1") =
        """{"name":"$name","exchange":"Binance","symbol":"${name}USDT","spot":"1","price":"1050.00","change":"+1.20%","up":"$up","tick":"$tick"}"""

    private fun snapshot(items: List<String>, extra: String = "") = """{"items":[${items.joinToString(",")}]$extra}"""

    /**
     * Each call stores the snapshot and redraws widget id 1, so an earlier draw leaves nothing
     * behind.
     */
    private fun grid(snapshot: String, provider: Class<out WatchWidgetProvider> = WatchWidgetProvider::class.java) =
        host.drawWidget(provider, 1, snapshot, cacheOnly = true)

    private fun priceColor(root: View, idx: Int) = Host.hex(host.view<android.widget.TextView>(root, "watch_price", idx)!!.currentTextColor)

    @Test
    fun drawsCachedCellsWithColoursAndFlash() {
        val root = grid(snapshot(listOf(item("BTC"), item("ETH", tick = "-1", up = "0"))))
        assertEquals("BTC", host.text(root, "watch_name", 0))
        assertEquals("1050.00", host.text(root, "watch_price", 0))
        assertEquals("#0ECB81", priceColor(root, 0))
        // The layout holds more cells than the two items, and the unused cell 2 is hidden rather
        // than removed.
        assertEquals(View.INVISIBLE, host.view<View>(root, "watch_cell", 2)!!.visibility)

        val flipped = grid(snapshot(listOf(item("BTC")), ""","upGreen":"0""""))
        assertEquals("#F6465D", priceColor(flipped, 0))
    }

    @Test
    fun emptySnapshotShowsThePlaceholder() {
        val root = grid(snapshot(emptyList()))
        assertEquals(View.VISIBLE, root.findViewById<View>(com.coinsoho.app.R.id.watch_widget_empty)!!.visibility)
    }

    @Test
    fun gridFollowsGridModeOrItemCount() {
        val ten = (0 until 10).map { item("C$it") }
        // Ten items reach cell index 9, while nine items draw a layout without that cell.
        assertEquals("C9", host.text(grid(snapshot(ten)), "watch_name", 9))
        assertNull(host.view<View>(grid(snapshot(ten.take(9))), "watch_cell", 9))
        // gridMode "3" overrides the item count, so ten items still get no cell 9.
        assertNull(host.view<View>(grid(snapshot(ten, ""","gridMode":"3"""")), "watch_cell", 9))
        val fiveByFive = grid(snapshot(ten.take(2), ""","gridMode":"5""""))
        assertEquals("C0", host.text(fiveByFive, "watch_name", 0))
        // gridMode "5" keeps a layout with cell 24 even for two items, hiding the unused cells.
        assertEquals(View.INVISIBLE, host.view<View>(fiveByFive, "watch_cell", 24)!!.visibility)
    }

    @Test
    fun refreshesFromTheServerUnlessCacheOnly() {
        val market = """{"instruments":[{"exchange":"Binance","symbol":"BTCUSDT","type":"SPOT",
            "kline":[[0,0,990.0,1000.0],[0,0,1000.0,1100.0]],"push":[]}]}"""
        MarketServer(JSONObject(market)).start().use { server ->
            val snap = snapshot(listOf(item("BTC", tick = "1"), item("XRP")), ""","apiBase":"${server.apiBase}"""")
            val cached = grid(snap)
            // No request reached the server, so cacheOnly draws only from the stored snapshot.
            assertEquals(0, server.requestCount)
            assertEquals("1050.00", host.text(cached, "watch_price", 0))
            // Item tick "1" gives the cached cell the #0B4D33 background.
            assertEquals("#0B4D33", Host.hex(host.background(host.view(cached, "watch_cell", 0)!!)!!))

            // The refresh draws the same cell with tick 0, so its flash background goes.
            val refreshed = host.drawWidget(WatchWidgetProvider::class.java, 1, null, cacheOnly = false)
            assertEquals("#2B3139", Host.hex(host.background(host.view(refreshed, "watch_cell", 0)!!)!!))

            // The row widget shows the fetched change as well as the price.
            val fresh = host.drawWidget(WatchWidgetRowProvider::class.java, 2, null, cacheOnly = false)
            // BTC now shows the last kline close. Its change is (1100 - 1000) / 1000 = +10.00%.
            assertEquals("1100.00", host.text(fresh, "watch_price", 0))
            assertEquals("+10.00%", host.text(fresh, "watch_change", 0))
            // XRP is missing from the market data, so the server answers 404 and the row keeps the
            // cached 1050.00.
            assertEquals("1050.00", host.text(fresh, "watch_price", 1))
        }
    }

    @Test
    fun rowWidgetDrawsFiveRowsWithChange() {
        val root = grid(snapshot((0 until 6).map { item("R$it") }), WatchWidgetRowProvider::class.java)
        assertEquals("R4", host.text(root, "watch_name", 4))
        assertEquals("1050.00", host.text(root, "watch_price", 4))
        assertEquals("+1.20%", host.text(root, "watch_change", 4))
        // Six items give five rows: R4 is the last, and no cell 5 exists.
        assertNull(host.view<View>(root, "watch_cell", 5))
    }

    @Test
    fun tappingACellOpensMainActivityOnIt() {
        val root = grid(snapshot(listOf(item("BTC"))))
        val intent = host.tap(host.view(root, "watch_cell", 0)!!)!!
        // The tap intent gives type SPOT for an item whose spot is "1".
        assertEquals("SPOT", intent.getStringExtra("watch_type"))
        assertEquals("BTC  BTCUSDT  Binance SPOT", host.open(intent))
        // An intent without watch_symbol shows only the app's name.
        assertEquals("Marketly", host.open(android.content.Intent(host.app, MainActivity::class.java)))
    }
}
