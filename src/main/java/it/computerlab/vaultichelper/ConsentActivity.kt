/*
 * Shows a consent screen for the request that HelperService.State.service currently has pending,
 * and asks Android for screen-capture permission only after the user taps "Accetta". The text on
 * screen comes from the service's pendingDescription and pendingVerified and from
 * InputService.isEnabled(). A granted capture result goes to HelperService through startService
 * with the action "consenso". A refused or cancelled capture, "Rifiuta" or the back button instead
 * calls respond(false). The service must hold a pending request before this activity starts;
 * otherwise the activity closes straight away.
 */
package it.computerlab.vaultichelper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Finestra del consenso. La condivisione dello schermo parte solo dopo un
 * "Accetta" fatto qui, con vicino il nome di chi sta chiedendo il controllo
 * e l'indicazione se il tecnico è verificato da Vaultic.
 */
class ConsentActivity : Activity() {

    companion object {
        const val EXTRA_SESSION = "session"
        private const val REQUEST_CAPTURE = 1
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = HelperService.State.service
        val description = service?.pendingDescription
        // With no service or no pending description there is nothing to accept, so the activity
        // finishes without ever showing a layout.
        if (description == null) {
            finish()
            return
        }
        // A missing flag counts as unverified, so the red warning is shown rather than the green
        // confirmation.
        val verificato = service?.pendingVerified ?: false
        val telecomandoAttivo = InputService.isEnabled()

        val scala = resources.displayMetrics.density
        // Converts 20 dp to pixels. For example, a density of 2.0 gives 40 px of outer padding and
        // 20 px of spacing under each text.
        val margini = (20 * scala).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(margini, margini, margini, margini)
        }
        // Each call appends its TextView to the layout immediately, so the order of the testo
        // calls is the order on screen.
        fun testo(value: String, size: Float = 15f, bold: Boolean = false, color: Int = Color.DKGRAY): TextView =
            TextView(this).apply {
                text = value
                textSize = size
                setTextColor(color)
                if (bold) typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 0, 0, margini / 2)
                layout.addView(this)
            }

        testo("$description chiede di controllare questo telefono.", 18f, true, Color.BLACK)
        testo(
            if (verificato) "Tecnico verificato da Vaultic."
            else "Attenzione: non è un tecnico verificato.",
            bold = true,
            color = if (verificato) Color.rgb(21, 128, 61) else Color.rgb(185, 28, 28)
        )
        testo(
            "Se accetti potrà vedere lo schermo" +
                    (if (telecomandoAttivo) " e usare il telefono (tocchi, scorrimenti, testo)" else "") +
                    ". Android ti chiederà anche di confermare la condivisione dello schermo.\n\n" +
                    "Puoi interrompere quando vuoi dalla notifica \"Assistenza in corso\".\n\n" +
                    "Accetta solo se hai chiesto tu assistenza."
        )
        // When remote control is off, the text above leaves out the touch and typing part, and
        // this extra line makes clear that the technician can only watch.
        if (!telecomandoAttivo) {
            testo(
                "Il controllo a distanza non è attivo: il tecnico potrà solo guardare. " +
                    "Si attiva dall'app.",
                color = Color.rgb(180, 83, 9)
            )
        }

        val bottoni = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        val rifiuta = Button(this).apply { text = "Rifiuta" }
        val accetta = Button(this).apply { text = "Accetta" }
        bottoni.addView(rifiuta)
        bottoni.addView(accetta)
        layout.addView(bottoni)
        setContentView(layout)
        // Touches outside the window cannot dismiss it, so every way out goes through a button or
        // back, and each of those reports an answer to the service.
        setFinishOnTouchOutside(false)

        rifiuta.setOnClickListener {
            HelperService.State.service?.respond(false)
            finish()
        }
        accetta.setOnClickListener {
            // Android chiede la conferma e mostra la propria finestra esplicita.
            val projection = getSystemService(MediaProjectionManager::class.java)
            // The system dialog's answer comes back in onActivityResult under REQUEST_CAPTURE.
            // Accepting here does not call respond(true) by itself.
            startActivityForResult(projection.createScreenCaptureIntent(), REQUEST_CAPTURE)
        }
        // Starting with focus on the refuse button means a stray key confirmation declines the
        // request instead of accepting it.
        rifiuta.requestFocus()
    }

    @Deprecated("API di Android per il risultato del permesso di cattura")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored and do not close the activity.
        if (requestCode != REQUEST_CAPTURE) return
        // Both RESULT_OK and a non-null data Intent are needed, because the service is given the
        // capture Intent itself.
        if (resultCode == RESULT_OK && data != null) {
            // Passo il permesso di cattura al servizio.
            val avvio = Intent(this, HelperService::class.java)
                .setAction("consenso")
                .putExtra("resultCode", resultCode)
                .putExtra("resultData", data)
            startService(avvio)
        } else {
            // Condivisione dello schermo rifiutata o annullata.
            HelperService.State.service?.respond(false)
        }
        // Both branches close the screen, so one consent window handles exactly one answer.
        finish()
    }

    @Deprecated("Sostituito da OnBackPressedDispatcher, qui basta il comportamento classico")
    override fun onBackPressed() {
        // Back counts as a refusal, and it is reported before the activity closes.
        HelperService.State.service?.respond(false)
        super.onBackPressed()
    }
}
