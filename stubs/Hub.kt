/*
 * Stand-in for the Vaultic hub, which can't be had here: a small working SignalR hub (JSON
 * protocol over a WebSocket at /hub, served by okhttp's mockwebserver) that does what
 * ../shared/HUB.md says. Its console on stdin lets a person play the technician; every message
 * from the app is printed. The README starts it; the tests run it in-process.
 */
package it.computerlab.vaultichelper.stubs

import it.computerlab.vaultichelper.optStringOrNull
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Hub(port: Int, private val out: (String) -> Unit = ::println) {
    private class Request(val id: Long, val token: String)
    private class HubError(message: String) : Exception(message)

    private val ids = ConcurrentHashMap<String, String>() // chiave dispositivo -> ID
    private val sockets = ConcurrentHashMap<String, WebSocket>() // ID -> connessione
    private val requests = ConcurrentHashMap<String, Request>() // ID -> richiesta aperta
    private val nextRequest = AtomicLong(1)
    private val random = SecureRandom()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/hub") MockResponse().withWebSocketUpgrade(Connection())
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("localhost"), port)
    }

    fun close() = server.shutdown()

    /** One app connection: the handshake, then the app's invocations. */
    private inner class Connection : WebSocketListener() {
        private var handshakeDone = false
        private var id: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            for (part in text.split(SEP)) {
                if (part.isBlank()) continue
                val msg = JSONObject(part)
                if (!handshakeDone) {
                    handshakeDone = true
                    webSocket.send("{}$SEP")
                } else if (msg.optInt("type") == 1) {
                    val invocationId = msg.optStringOrNull("invocationId")
                    val reply = JSONObject().put("type", 3).put("invocationId", invocationId)
                    try {
                        reply.put("result", call(webSocket, msg.optString("target"), msg.optJSONArray("arguments") ?: JSONArray()))
                    } catch (e: HubError) {
                        reply.put("error", e.message)
                    }
                    if (invocationId != null) webSocket.send(reply.toString() + SEP)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            val id = id ?: return
            if (sockets.remove(id, webSocket)) out("$id scollegato")
        }

        private fun call(webSocket: WebSocket, target: String, args: JSONArray): Any {
            if (target == "Register") {
                val key = args.optStringOrNull(0) ?: throw HubError("chiave mancante")
                val last = args.optStringOrNull(1)
                val id = synchronized(ids) {
                    ids.getOrPut(key) { if (last != null && last.matches(ID) && last !in ids.values) last else newId() }
                }
                this.id = id
                sockets[id] = webSocket
                out("$id Register (chiave ${key.take(8)}..., ultimo ID ${last ?: "nessuno"})")
                return JSONObject().put("id", id)
            }
            val id = id ?: throw HubError("dispositivo non registrato")
            when (target) {
                "RequestSupport" -> {
                    val name = args.optStringOrNull(0)
                    if (name.isNullOrBlank()) throw HubError("il nome è obbligatorio")
                    val bytes = ByteArray(16).also { random.nextBytes(it) }
                    val request = Request(nextRequest.getAndIncrement(), bytes.joinToString("") { "%02x".format(it) })
                    requests[id] = request
                    out("$id RequestSupport ${request.id}: nome=$name, messaggio=${args.optStringOrNull(1)}, " +
                        "quando=${args.optStringOrNull(2)}, email=${args.optStringOrNull(3)}")
                    return JSONObject().put("id", request.id).put("token", request.token)
                }
                "CancelSupport" -> {
                    val open = requests[id]
                    if (open == null || open.id != args.optLong(0) || open.token != args.optStringOrNull(1)) {
                        throw HubError("nessuna richiesta aperta con questo id e token")
                    }
                    requests.remove(id)
                    out("$id CancelSupport ${open.id}")
                }
                "ControlAnswer" -> out("$id ControlAnswer: ${if (args.optBoolean(0)) "accettato" else "rifiutato"}")
                "Frame" -> {
                    val jpeg = java.util.Base64.getDecoder().decode(args.optString(0))
                    val file = File("target/frame-$id.jpg").absoluteFile
                    file.parentFile.mkdirs()
                    file.writeBytes(jpeg)
                    out("$id Frame ${args.optInt(1)}x${args.optInt(2)}, ${jpeg.size} byte -> $file")
                }
                "SessionEnded" -> out("$id SessionEnded: ${args.optStringOrNull(0)}")
                else -> throw HubError("metodo sconosciuto: $target")
            }
            return JSONObject.NULL
        }
    }

    private fun newId(): String {
        while (true) {
            val id = "%09d".format(random.nextInt(1_000_000_000))
            if (id !in ids.values) return id
        }
    }

    /** One console line, as HUB.md lists them. */
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val id = words.getOrNull(1) ?: ""
        fun rest(from: Int) = line.trim().split(Regex("\\s+"), from + 1).getOrNull(from) ?: ""
        when (words[0]) {
            "devices" -> {
                if (ids.isEmpty()) out("nessun dispositivo")
                ids.values.sorted().forEach {
                    out("$it ${if (sockets.containsKey(it)) "collegato" else "scollegato"}" +
                        (requests[it]?.let { r -> ", richiesta ${r.id} aperta" } ?: ""))
                }
            }
            "ask" -> push(id, "ControlRequest", rest(3), words.getOrNull(2) == "verified")
            "appointment" ->
                if (requests[id] == null) out("$id non ha richieste aperte") else push(id, "Appointment", rest(2))
            "tap" -> push(id, "Tap", words[2].toDouble(), words[3].toDouble())
            "swipe" -> push(id, "Swipe", words[2].toDouble(), words[3].toDouble(), words[4].toDouble(),
                words[5].toDouble(), words[6].toLong())
            "text" -> push(id, "Text", rest(2))
            "end" -> push(id, "EndSession", rest(2))
            "" -> {}
            else -> out("comandi: devices | ask ID verified|unverified DESCRIZIONE | appointment ID ISO | " +
                "tap ID X Y | swipe ID X1 Y1 X2 Y2 MS | text ID TESTO | end ID MOTIVO")
        }
    }

    private fun push(id: String, target: String, vararg args: Any) {
        val socket = sockets[id] ?: return out("$id non è collegato")
        socket.send(JSONObject().put("type", 1).put("target", target).put("arguments", JSONArray(args.toList())).toString() + SEP)
        out("-> $id $target ${args.joinToString(" ")}")
    }

    private companion object {
        const val SEP = "\u001e"
        val ID = Regex("\\d{9}")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    val hub = Hub(port)
    println("Hub in ascolto su http://localhost:$port/hub")
    generateSequence(::readLine).forEach { line ->
        try {
            hub.command(line)
        } catch (e: RuntimeException) {
            println("comando non valido: ${e.message}")
        }
    }
}
