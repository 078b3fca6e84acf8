/*
 * Stand-in for the market-data server, which can't be had here. It serves the candles of a JSON
 * data file the user gives, handing HTTP and the WebSocket upgrade on to okhttp's MockWebServer:
 * - GET /api/kline/list?exchange=E&symbol=S&exchangeType=SPOT|SWAP&size=N answers
 *   {"success":true,"data":[...]} with the last N "kline" rows of that instrument, and an unknown
 *   instrument gets 404;
 * - a WebSocket on any path answers {"op":"subscribe","args":"kline@S@E@30m"} by pushing the
 *   instrument's "push" rows one by one as {"op":"push","success":true,"args":...,"data":row},
 *   and sends "ping" now and then.
 * Data file: {"instruments":[{"exchange":"E","symbol":"S","type":"SWAP","kline":[row,...],
 * "push":[row,...]}]}; every row is sent as it stands, and the app reads a row's index 2 as the
 * open and index 3 as the close.
 * Run: mvn -q test-compile exec:java -Dexec.args="DATA_FILE [PORT]" (see the README).
 */
package marketserver

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONArray
import org.json.JSONObject

class MarketServer(
    data: JSONObject,
    private val pushEveryMs: Long = 1000,
    private val pingEveryMs: Long = 10_000,
) : Closeable {
    private val instruments = data.getJSONArray("instruments").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }
    }
    private val server = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { task -> Thread(task).apply { isDaemon = true } }

    val apiBase get() = "http://127.0.0.1:${server.port}"
    val wsUrl get() = "ws://127.0.0.1:${server.port}/wsKline/wsKline"
    val requestCount get() = server.requestCount

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    return MockResponse().withWebSocketUpgrade(Stream())
                }
                val url = request.requestUrl
                val instrument = url?.takeIf { it.encodedPath == "/api/kline/list" }?.let {
                    find(it.queryParameter("exchange"), it.queryParameter("symbol"), it.queryParameter("exchangeType"))
                } ?: return MockResponse().setResponseCode(404).setBody("""{"success":false}""")
                val rows = instrument.getJSONArray("kline")
                val size = url.queryParameter("size")?.toIntOrNull() ?: rows.length()
                val data = JSONArray()
                (maxOf(0, rows.length() - size) until rows.length()).forEach { data.put(rows.get(it)) }
                return MockResponse().setBody(JSONObject().put("success", true).put("data", data).toString())
            }
        }
    }

    fun start(port: Int = 0) = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    override fun close() {
        timer.shutdownNow()
        server.shutdown()
    }

    // type is null for a subscription, whose key names no market type: the first match serves.
    private fun find(exchange: String?, symbol: String?, type: String?) = instruments.firstOrNull {
        it.optString("exchange") == exchange && it.optString("symbol") == symbol &&
            (type == null || it.optString("type") == type)
    }

    /** One client's socket: its subscriptions' push tasks and the ping task, ended with it. */
    private inner class Stream : WebSocketListener() {
        private val tasks = Collections.synchronizedList(mutableListOf<ScheduledFuture<*>>())

        override fun onOpen(webSocket: WebSocket, response: Response) {
            tasks += timer.scheduleAtFixedRate({ webSocket.send("ping") }, pingEveryMs, pingEveryMs, TimeUnit.MILLISECONDS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = try { JSONObject(text) } catch (_: Exception) { return }
            if (request.optString("op") != "subscribe") return
            val args = request.optString("args")
            // kline@SYMBOL@EXCHANGE@30m
            val parts = args.split("@")
            val rows = parts.takeIf { it.size == 4 }?.let { find(it[2], it[1], null) }?.optJSONArray("push") ?: return
            val next = AtomicInteger()
            tasks += timer.scheduleAtFixedRate({
                val index = next.getAndIncrement()
                if (index < rows.length()) {
                    webSocket.send(JSONObject().put("op", "push").put("success", true).put("args", args).put("data", rows.get(index)).toString())
                }
            }, pushEveryMs, pushEveryMs, TimeUnit.MILLISECONDS)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            stop()
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = stop()

        private fun stop() = synchronized(tasks) { tasks.forEach { it.cancel(false) } }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MarketServer(JSONObject(File(args[0]).readText()))
                .start(args.getOrNull(1)?.toInt() ?: 8765)
            println("Market server at ${server.apiBase} and ${server.wsUrl}")
            CountDownLatch(1).await()
        }
    }
}
