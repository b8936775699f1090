package it.computerlab.vaultichelper

import it.computerlab.vaultichelper.stubs.Host
import it.computerlab.vaultichelper.stubs.Hub
import java.net.InetAddress
import java.util.TimeZone
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Jobs 1 to 5 and 10: the ID, support requests, appointments, requests from other apps, what lasts. */
class SupportTest : PhoneTest() {
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    private fun request(name: String) {
        phone.click("Richiedi assistenza")
        phone.type("Il tuo nome o quello dell'azienda $name")
        phone.type("Di cosa hai bisogno? (facoltativo) Il wifi non va")
        phone.type("Quando preferisci? (facoltativo) domani mattina")
        phone.type("Email per la conferma (facoltativa) mario@example.com")
        phone.click("Invia")
    }

    @Test
    fun startShowsTheIdFromTheHubAndKeepsANotification() {
        val screen = phone.screen()
        assertTrue(hubSaid.any { it.startsWith("$id Register") })
        assertTrue(id.matches(Regex("\\d{9}")))
        assertTrue(screen.contains("Il tuo ID\n") && screen.contains("  ${id.chunked(3).joinToString(" ")}\n"))
        assertTrue(screen.contains("Collegato: in attesa di richieste."))
        assertTrue(screen.contains("notifica: Vaultic Helper attivo"))
    }

    @Test
    fun lostHubIsShownAndTheSameIdComesBack() {
        val before = id
        hub.close()
        assertTrue(shows("Non collegato"))
        hub = Hub(8765) { hubSaid += it }
        assertTrue(phone.waitFor(15000) { state.status.startsWith("Collegato") })
        assertEquals(before, id)
    }

    @Test
    fun hubRefusingTheHandshakeIsShownWithItsReason() {
        hub.close()
        val refusing = MockWebServer()
        refusing.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("{\"error\":\"protocollo non supportato\"}\u001e")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        refusing.start(InetAddress.getByName("localhost"), 8765)
        try {
            assertTrue(phone.waitFor(10000) { "protocollo non supportato" in state.status })
            // The socket's own close, which follows, is not reported a second time.
            assertFalse(phone.waitFor(2000) { "protocollo non supportato" !in state.status })
        } finally {
            refusing.shutdown()
        }
    }

    @Test
    fun requestIsSentAndCanBeCancelled() {
        request("Mario Rossi")
        assertTrue(hubSays("RequestSupport 1: nome=Mario Rossi, messaggio=Il wifi non va, quando=domani mattina, email=mario@example.com"))
        assertTrue(shows("Richiesta inviata: se il tecnico è disponibile"))
        assertTrue(phone.screen().contains("[Annulla richiesta]"))
        assertEquals("mario@example.com", prefs.customerEmail)

        phone.click("Annulla richiesta")
        assertTrue(hubSays("CancelSupport 1"))
        assertTrue(shows("[Richiedi assistenza]"))
        assertNull(prefs.pendingSupportId)
        // The dialog is prefilled with the saved name next time.
        phone.click("Richiedi assistenza")
        assertTrue(phone.screen().contains("{Il tuo nome o quello dell'azienda}: Mario Rossi"))
    }

    @Test
    fun shortNameOrHubErrorSendsNothing() {
        request("M")
        assertTrue(shows("toast: Scrivi il tuo nome."))
        hub.close()
        assertTrue(phone.waitFor { state.status.startsWith("Non collegato") })
        request("Mario Rossi")
        assertTrue(shows("toast: Richiesta non inviata: "))
        assertFalse(hubSaid.any { "RequestSupport" in it })
        assertFalse(state.supportPending)
    }

    @Test
    fun appointmentIsShownInTheLocalTimeOrAsGiven() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"))
        request("Mario Rossi")
        assertTrue(shows("[Annulla richiesta]"))
        hub.command("appointment $id 2026-12-21T10:30:00+01:00")
        assertTrue(shows("Appuntamento fissato: lunedì 21 dicembre alle 10:30."))
        hub.command("appointment $id lunedì mattina")
        assertTrue(shows("Appuntamento fissato: lunedì mattina."))
    }

    @Test
    fun otherAppOpensThePrefilledDialogUnlessARequestIsOn() {
        val action = "${MainActivity.ACTION_REQUEST_SUPPORT} nome=Anna Bianchi messaggio=La stampante non stampa"
        phone.intent(action)
        val screen = phone.screen()
        assertTrue(screen.contains("{Il tuo nome o quello dell'azienda}: Anna Bianchi"))
        assertTrue(screen.contains("{Di cosa hai bisogno? (facoltativo)}: La stampante non stampa"))
        phone.click("Invia")
        assertTrue(hubSays("nome=Anna Bianchi"))
        phone.intent(action)
        assertTrue(shows("toast: Richiesta di assistenza già inviata."))
        assertFalse(phone.screen().contains("== finestra"))
    }

    @Test
    fun keyIdAndPendingRequestLastAcrossARestart() {
        val key = prefs.deviceKey
        request("Mario Rossi")
        assertTrue(phone.waitFor { prefs.pendingSupportId != null })
        val before = id
        phone.stop()
        hub.close()
        phone = Host()
        phone.start()
        // The last ID shows before the hub answers, and the request is still pending.
        assertTrue(shows("  ${HelperService.formatId(before)}\n"))
        assertTrue(shows("Richiesta inviata"))
        hub = Hub(8765) { hubSaid += it }
        assertTrue(phone.waitFor(15000) { state.status.startsWith("Collegato") })
        assertEquals(before, id)
        assertEquals(key, prefs.deviceKey)
        assertTrue(hubSaid.count { it.contains("chiave ${key.take(8)}") } == 2)
    }
}
