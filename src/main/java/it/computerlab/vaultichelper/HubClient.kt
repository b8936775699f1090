/*
 * Runs a small SignalR client with the JSON protocol over an OkHttp WebSocket. connect() builds
 * the "/hub" address and sends the handshake when the socket opens. The first record received is
 * the handshake reply: an error closes the connection, while success sets isConnected, starts
 * pinging and calls onConnected. Later records are dispatched by type. Invocations go to the
 * handlers registered with on(), completions go to the callbacks stored by invoke(), and a close
 * message shuts the connection. closed() tears down the state once per connection and fails every
 * waiting callback.
 */
package it.computerlab.vaultichelper

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connessione SignalR "leggera" su WebSocket con formato JSON:
 * frame terminati da 0x1e, messaggi {"type":1,"target":...,"arguments":[...]}.
 */
class HubClient(private val url: String) {

    /**
     * This becomes true only after a successful handshake. It is volatile because the OkHttp
     * listener thread writes it while the callers and the main-thread pinger read it.
     */
    @Volatile var isConnected = false
        private set

    /**
     * Both callbacks run on whichever thread triggers them: the OkHttp listener thread, or the
     * caller of close().
     */
    var onConnected: (() -> Unit)? = null
    var onClosed: ((String) -> Unit)? = null

    /**
     * A read timeout of 0 keeps an idle socket open indefinitely, and OkHttp adds its own
     * protocol-level ping every 20 s.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    @Volatile private var socket: WebSocket? = null
    private val handlers = ConcurrentHashMap<String, (JSONArray) -> Unit>()
    /**
     * Completion callbacks keyed by invocation id. Each one is removed when it is called, so it
     * runs at most once.
     */
    private val pending = ConcurrentHashMap<String, (Any?, String?) -> Unit>()
    private val nextId = AtomicInteger(1)
    private val pinger = Handler(Looper.getMainLooper())

    fun on(target: String, handler: (JSONArray) -> Unit) { handlers[target] = handler }

    fun connect() {
        val wsUrl = url.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/hub"
        socket = http.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            // This flag belongs to the listener, so the first parsed record after each connect()
            // is treated as the handshake reply.
            private var handshakeDone = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"protocol":"json","version":1}""" + SEP)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // One text frame can carry several records, each ending with SEP. The empty piece
                // after the last separator is skipped.
                for (part in text.split(SEP)) {
                    if (part.isBlank()) continue
                    val msg = try {
                        JSONObject(part)
                    } catch (_: Exception) {
                        continue
                    }
                    if (!handshakeDone) {
                        handshakeDone = true
                        // A handshake error stops processing of the rest of the frame and reports
                        // the server's message through onClosed.
                        if (msg.has("error")) {
                            webSocket.close(1000, null)
                            closed(msg.getString("error"))
                            return
                        }
                        isConnected = true
                        startPing()
                        onConnected?.invoke()
                    } else handle(msg)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed("chiuso ($code)")
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                closed(t.message ?: "errore")
        })
    }

    private fun closed(reason: String) {
        // After the first teardown, isConnected is false and socket is null, so later calls from
        // close() or the listener do nothing.
        if (!isConnected && socket == null) return
        isConnected = false
        socket = null
        pinger.removeCallbacksAndMessages(null)
        // Waiting invoke() callers receive an error instead of waiting forever.
        pending.values.forEach { it(null, "connessione chiusa") }
        pending.clear()
        onClosed?.invoke(reason)
    }

    fun close() {
        socket?.close(1000, null)
        closed("chiuso dall'app")
    }

    private fun startPing() {
        val r = object : Runnable {
            override fun run() {
                if (!isConnected) return
                // {"type":6} is the SignalR ping. It repeats every 15 s and stops once isConnected
                // becomes false or closed() clears the handler.
                socket?.send("""{"type":6}""" + SEP)
                pinger.postDelayed(this, 15000)
            }
        }
        pinger.postDelayed(r, 15000)
    }

    private fun handle(msg: JSONObject) {
        when (msg.optInt("type")) {
            1 -> { // invocation del server verso di noi
                val h = handlers[msg.optString("target")] ?: return
                // A missing arguments field becomes an empty array. Exceptions from a handler are
                // swallowed so that one bad handler does not break message processing.
                try { h(msg.optJSONArray("arguments") ?: JSONArray()) } catch (_: Exception) {}
            }
            3 -> { // completion
                // A completion with an unknown or already handled id is ignored.
                val cb = pending.remove(msg.optString("invocationId")) ?: return
                cb(if (msg.has("result") && !msg.isNull("result")) msg.get("result") else null,
                    if (msg.has("error")) msg.optString("error") else null)
            }
            7 -> close() // il server chiude
        }
    }

    /**
     * The callback is stored before the send, so a quick reply cannot arrive before there is
     * something to receive it.
     */
    fun invoke(target: String, args: Array<Any?>, callback: (Any?, String?) -> Unit = { _, _ -> }) {
        val ws = socket
        if (ws == null || !isConnected) { callback(null, "non collegato"); return }
        // Ids are sequential decimal strings such as "1" and "2", unique for the lifetime of this
        // client.
        val id = nextId.getAndIncrement().toString()
        pending[id] = callback
        val envelope = JSONObject().put("type", 1).put("invocationId", id)
            .put("target", target).put("arguments", toArray(args)).toString() + SEP
        // If OkHttp refuses to queue the message, the callback is removed and fails immediately.
        if (!ws.send(envelope)) pending.remove(id)?.invoke(null, "invio non riuscito")
    }

    /**
     * This fire-and-forget call has no invocationId, so the server sends no completion back, and
     * it is silently dropped when not connected.
     */
    fun send(target: String, vararg args: Any?) {
        if (!isConnected) return
        socket?.send(JSONObject().put("type", 1).put("target", target)
            .put("arguments", toArray(args)).toString() + SEP)
    }

    /**
     * Null arguments are written as JSONObject.NULL, so they appear as JSON null in the arguments
     * array.
     */
    private fun toArray(args: Array<out Any?>) =
        JSONArray().apply { args.forEach { put(it ?: JSONObject.NULL) } }

    /**
     * 0x1e is the record separator that ends every SignalR JSON message, both sent and received.
     */
    companion object { private const val SEP = "\u001e" }
}
