/*
 * Drives QuoteNotificationService through Host with JSON snapshots built by item and snapshot.
 * Each test reads the posted notification back through Host.colored, which marks every coloured
 * span with its hex colour. The tests cover the one-, two- and four-item layouts, an invalid
 * snapshot, the dismiss flag with explicit_start, stop, sticky restart, and live streaming from a
 * MarketServer. Host.stopped tells whether the service stopped itself.
 */
package com.mimebex.ankapp

import android.app.Notification
import marketserver.MarketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuoteNotificationServiceTest {
    private val host = Host()

    @After
    fun tearDown() {
        // The dismiss listener is static, so it is cleared here to keep one test's counter from
        // running in the next.
        host.service?.destroy()
        QuoteNotificationService.setDismissListener(null)
    }

    /**
     * item("BTC") gives
     * {"name":"BTC","exchange":"Binance","symbol":"BTCUSDT","spot":"0","price":"1050.00","change":"+1.20%","up":"1"}.
     */
    private fun item(name: String, exchange: String = "Binance", change: String = "+1.20%", up: String = "1") =
        """{"name":"$name","exchange":"$exchange","symbol":"${name}USDT","spot":"0","price":"1050.00","change":"$change","up":"$up"}"""

    /**
     * The extra text is pasted inside the object after items, so it must begin with a comma, as in
     * ,"zh":true.
     */
    private fun snapshot(vararg items: String, extra: String = "") = """{"items":[${items.joinToString(",")}]$extra}"""

    private fun extra(key: String) = Host.colored(host.notification()?.extras?.getCharSequence(key))

    @Test
    fun oneItemShowsLiveQuoteWithCloseActionAndOpensIt() {
        host.start(host.update(snapshot(item("BTC", exchange = "Okex")), explicit = true))

        assertFalse(host.stopped)
        assertEquals("BTC Live Quote", extra(Notification.EXTRA_TITLE))
        // The exchange field Okex is shown as Okx. up "1" paints both price and change #0ECB81.
        assertEquals("Okx: [1050.00 #0ECB81]  [+1.20% #0ECB81]", extra(Notification.EXTRA_TEXT))
        val notification = host.notification()!!
        assertEquals("Close", notification.actions.single().title)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The extras keep the raw exchange Okex. The expected type is SWAP for an item whose spot
        // is "0".
        assertEquals("Okex/BTCUSDT/BTC/SWAP", listOf("watch_exchange", "watch_symbol", "watch_base", "watch_type").joinToString("/") { open.getStringExtra(it)!! })

        // upGreen "0" paints rises red.
        host.start(host.update(snapshot(item("BTC", exchange = "Okex"), extra = ""","upGreen":"0"""")))
        assertEquals("Okx: [1050.00 #F6465D]  [+1.20% #F6465D]", extra(Notification.EXTRA_TEXT))
    }

    @Test
    fun twoItemsTakeOneRowEachAndFourTwoCompactRowsWithTheExpandedList() {
        host.start(host.update(snapshot(item("BTC"), item("ETH", change = "-0.50%", up = "0"))))
        // With two items, the first fills the title and the second the text. up "0" paints the
        // second red.
        assertEquals("BTC [1050.00 #0ECB81] [+1.20% #0ECB81]", extra(Notification.EXTRA_TITLE))
        assertEquals("ETH [1050.00 #F6465D] [-0.50% #F6465D]", extra(Notification.EXTRA_TEXT))

        // A fifth item is left out, and zh switches the texts to Chinese.
        host.start(host.update(snapshot(item("BTC"), item("ETH"), item("SOL", change = ""), item("DOGE"), item("XRP"), extra = ""","zh":true""")))
        assertEquals("BTC [1050.00 #0ECB81] · ETH [1050.00 #0ECB81]", extra(Notification.EXTRA_TITLE))
        // SOL has an empty change, and its price carries no colour span.
        assertEquals("SOL 1050.00 · DOGE [1050.00 #0ECB81]", extra(Notification.EXTRA_TEXT))
        assertEquals("Marketly 实时行情", extra(Notification.EXTRA_TITLE_BIG))
        val lines = host.notification()!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { Host.colored(it) }
        // Only the first word of each line is compared, to check that the four expanded lines keep
        // the item order.
        assertEquals(listOf("BTC", "ETH", "SOL", "DOGE"), lines.map { it.substringBefore(' ') })
        assertEquals("SOL  1050.00  ·  Binance", lines[2])
        assertEquals("关闭", host.notification()!!.actions.single().title)
    }

    @Test
    fun snapshotWithoutValidItemStopsWithNoNotification() {
        // The first item lacks price and the other fields, and the second is a number, so no item
        // qualifies and the service stops itself.
        host.start(host.update("""{"items":[{"name":"BTC","exchange":"Binance"}, 7]}"""))

        assertTrue(host.stopped)
        assertNull(host.notification())
    }

    @Test
    fun closeRemovesTheNotificationAndKeepsItClosedUntilAnExplicitStart() {
        var told = 0
        QuoteNotificationService.setDismissListener { told++ }
        host.start(host.update(snapshot(item("BTC"))))

        // Close stops the service, removes the notification and calls the listener exactly once.
        host.start(host.action("DISMISS"))
        assertTrue(host.stopped)
        assertNull(host.notification())
        assertEquals(1, told)

        host.start(host.update(snapshot(item("BTC"))))
        assertNull(host.notification())
        // A plain update after a dismissal posts nothing. consumeDismissed reports the flag once
        // and clears it, so the second call is false.
        assertTrue(QuoteNotificationService.consumeDismissed(host.app))
        assertFalse(QuoteNotificationService.consumeDismissed(host.app))

        // explicit_start brings the notification back even though a dismissal came before.
        host.start(host.update(snapshot(item("BTC")), explicit = true))
        assertEquals("BTC Live Quote", extra(Notification.EXTRA_TITLE))
    }

    @Test
    fun stopByTheAppRemovesTheNotificationAndClearsTheDismissal() {
        host.start(host.action("DISMISS"))
        host.start(host.update(snapshot(item("BTC")), explicit = true))

        host.start(host.action("STOP"))
        assertTrue(host.stopped)
        assertNull(host.notification())
        // STOP after a dismissal leaves no flag behind.
        assertFalse(QuoteNotificationService.consumeDismissed(host.app))
    }

    @Test
    fun restartRebuildsFromTheStoredSnapshotUnlessDismissed() {
        host.start(host.update(snapshot(item("BTC"))))

        // restart hands the service a null intent, and the title shows it rebuilt the notification
        // from the snapshot stored by the earlier update.
        host.restart()
        assertEquals("BTC Live Quote", extra(Notification.EXTRA_TITLE))

        host.start(host.action("DISMISS"))
        host.restart()
        assertTrue(host.stopped)
        assertNull(host.notification())
    }

    @Test
    fun streamsLivePricesOnceTheAppStopsPushing() {
        // Baselines: anchor 1000 (the first row's close) and price 1100; then a pushed 1200, a
        // short row and a negative price, one every two seconds.
        val market = """{"instruments":[{"exchange":"Binance","symbol":"BTCUSDT","type":"SWAP",
            "kline":[[0,0,990.0,1000.0],[0,0,1000.0,1100.0]],"push":[[0,0,1100.0,1200.0],[0,0,1200.0],[0,0,1200.0,-5.0]]}]}"""
        // use closes the server, which shuts down its timer and the MockWebServer even when an
        // assertion fails.
        MarketServer(JSONObject(market), pushEveryMs = 2000).start().use { server ->
            host.start(host.update(snapshot(item("BTC"), extra = ""","apiBase":"${server.apiBase}","wsUrl":"${server.wsUrl}"""")))
            assertEquals("Binance: [1050.00 #0ECB81]  [+1.20% #0ECB81]", extra(Notification.EXTRA_TEXT))

            // The change is measured from the anchor: (1100 - 1000) / 1000 = +10.00%.
            waitFor { extra(Notification.EXTRA_TEXT) == "Binance: [1100.00 #0ECB81]  [+10.00% #0ECB81]" }
            waitFor { extra(Notification.EXTRA_TEXT) == "Binance: [1200.00 #0ECB81]  [+20.00% #0ECB81]" }
            // Covers the next two pushes, 2 s apart: the short row and the negative close. Neither
            // may change the text.
            Thread.sleep(4500)
            assertEquals("Binance: [1200.00 #0ECB81]  [+20.00% #0ECB81]", extra(Notification.EXTRA_TEXT))
        }
    }

    /**
     * Polls every 100 ms and fails with "timed out" once 30 s pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(100)
        }
    }
}
