package it.computerlab.vaultichelper

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Jobs 6 to 9: consent, the session and its end, remote control, battery and notifications. */
class SessionTest : PhoneTest() {
    private fun ask(verified: Boolean = true) {
        hub.command("ask $id ${if (verified) "verified" else "unverified"} Mario Rossi (Computer Lab)")
        assertTrue(shows("== ConsentActivity"))
    }

    private fun accept() {
        ask()
        phone.click("Accetta")
        phone.click("Avvia ora")
        assertTrue(hubSays("ControlAnswer: accettato"))
        assertTrue(shows("Mario Rossi (Computer Lab) sta controllando questo telefono."))
    }

    private fun enableRemoteControl() {
        phone.click("Attiva il controllo a distanza")
        phone.click("Apri le impostazioni")
        assertTrue(shows("Attivo: durante l'assistenza il tecnico potrà toccare e scrivere sul telefono."))
    }

    @Test
    fun acceptedConsentStartsTheSession() {
        ask()
        val consent = phone.screen()
        assertTrue(consent.contains("Mario Rossi (Computer Lab) chiede di controllare questo telefono."))
        assertTrue(consent.contains("Tecnico verificato da Vaultic."))
        phone.click("Accetta")
        assertTrue(phone.screen().contains("[Avvia ora]"))
        phone.click("Avvia ora")
        assertTrue(hubSays("ControlAnswer: accettato"))
        assertTrue(shows("Mario Rossi (Computer Lab) sta controllando questo telefono."))
        val screen = phone.screen()
        assertTrue(screen.contains("[Interrompi l'assistenza]"))
        assertTrue(screen.contains("notifica: Assistenza in corso - Mario Rossi (Computer Lab) sta controllando questo telefono. [Interrompi]"))
    }

    @Test
    fun refusalBackAndCancelledCaptureAnswerNo() {
        ask(verified = false)
        assertTrue(phone.screen().contains("Attenzione: non è un tecnico verificato."))
        phone.click("Rifiuta")
        ask()
        phone.back()
        ask()
        phone.click("Accetta")
        phone.click("Annulla")
        assertTrue(phone.waitFor { hubSaid.count { "ControlAnswer: rifiutato" in it } == 3 })
        assertTrue(shows("Collegato: in attesa di richieste."))
        assertFalse(hubSaid.any { "accettato" in it })
    }

    @Test
    fun sessionEndsFromTheButtonTheNotificationOrTheTechnician() {
        accept()
        phone.click("Interrompi l'assistenza")
        assertTrue(hubSays("SessionEnded: Sessione interrotta dal cliente"))
        assertTrue(shows("notifica: Vaultic Helper attivo"))
        assertTrue(phone.screen().contains("[Richiedi assistenza]"))

        accept()
        phone.click("Interrompi")
        assertTrue(phone.waitFor { hubSaid.count { "SessionEnded" in it } == 2 })
        assertTrue(shows("Sessione interrotta dal cliente"))

        accept()
        hub.command("end $id Lavoro finito")
        assertTrue(shows("  Lavoro finito\n"))
        assertEquals(null, state.sessionWith)
        assertEquals(2, hubSaid.count { "SessionEnded" in it })
    }

    @Test
    fun technicianInputRunsOnlyInAnAcceptedSession() {
        assertTrue(phone.screen().contains("Non attivo: durante l'assistenza il tecnico potrà solo vedere lo schermo."))
        enableRemoteControl()
        assertFalse(phone.screen().contains("[Attiva il controllo a distanza]"))
        phone.click("Richiedi assistenza")
        phone.type("Il tuo nome o quello dell'azienda M")
        hub.command("tap $id 100 200")
        hub.command("text $id prima")
        phone.run(500)
        assertFalse(phone.screen().contains("InputService"))

        accept()
        hub.command("tap $id 100 200")
        hub.command("swipe $id 100 800 100 200 300")
        hub.command("text $id ciao")
        phone.run(500)
        val screen = phone.screen()
        assertTrue(screen.contains("InputService: tocco 100,200"))
        assertTrue(screen.contains("InputService: scorrimento da 100,800 a 100,200 (300 ms)"))
        assertTrue(screen.contains("InputService: testo \"ciao\" in {Il tuo nome o quello dell'azienda}"))
    }

    @Test
    fun consentTextFollowsRemoteControl() {
        ask()
        val screen = phone.screen()
        assertFalse(screen.contains("tocchi, scorrimenti, testo"))
        assertTrue(screen.contains("Il controllo a distanza non è attivo: il tecnico potrà solo guardare."))
        phone.click("Rifiuta")
        enableRemoteControl()
        ask()
        assertTrue(phone.screen().contains("usare il telefono (tocchi, scorrimenti, testo)"))
    }

    @Test
    fun batteryExemptionAndNotificationPermissionAreAsked() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS))
        phone.click("Non limitare la batteria")
        assertFalse(phone.screen().contains("[Non limitare la batteria]"))
    }
}
