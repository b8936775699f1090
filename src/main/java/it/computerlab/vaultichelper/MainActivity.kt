/*
 * Builds the customer's support screen in code and keeps it in step with HelperService.State.
 * onCreate builds the views and starts the service. onResume registers refresh as the state
 * listener and onPause removes it, so the screen is redrawn from the shared state only while it is
 * visible. Button clicks and the request dialog call into State.service and do nothing while it is
 * null. Other apps can open the request dialog prefilled through ACTION_REQUEST_SUPPORT, which is
 * handled both on creation and in onNewIntent.
 */
package it.computerlab.vaultichelper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Schermata semplice del cliente remoto: mostra l'ID, lo stato e in quale modo
 * l'operatore potrà lavorare. */
class MainActivity : Activity() {
    /**
     * Header and root background color; it also shows behind the system bars, because the root's
     * inset padding leaves its background exposed there.
     */
    private val brand = Color.rgb(37, 99, 235)
    /**
     * Green used for text when a request is pending or remote control is active.
     */
    private val ok = Color.rgb(21, 128, 61)
    /**
     * These views are assigned in onCreate and read by refresh; onResume always runs after
     * onCreate, so they are set before refresh first touches them.
     */
    private lateinit var idText: TextView
    private lateinit var statusText: TextView
    private lateinit var supportButton: Button
    private lateinit var cancelButton: Button
    private lateinit var stopButton: Button
    private lateinit var controlText: TextView
    private lateinit var controlButton: Button
    private lateinit var batteryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels by truncation: at density 2.625, dp(20) is 52.5, which becomes 52.
        val d = resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val header = TextView(this).apply {
            text = "Vaultic Helper Client"
            textSize = 22f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            setBackgroundColor(brand)
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        root.addView(header)

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        // Only the body scrolls, so the header stays fixed at the top; isFillViewport stretches
        // body to at least the visible height so its light background fills the screen.
        root.addView(ScrollView(this).apply {
            addView(body)
            isFillViewport = true
            setBackgroundColor(Color.rgb(250, 250, 250))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Creates a text view and appends it to body as a side effect, so the order of calls sets
        // the order on screen; the returned view lets callers keep a reference or adjust it.
        fun label(text: String, size: Float = 15f, bold: Boolean = false, color: Int = Color.DKGRAY): TextView =
            TextView(this).apply {
                this.text = text
                textSize = size
                setTextColor(color)
                if (bold) setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(0, dp(6), 0, dp(6))
                body.addView(this)
            }

        label("Il tuo ID", bold = true, color = Color.BLACK)
        label("Comunicalo al tecnico per ricevere assistenza.")
        // Placeholder until refresh puts the formatted ID in.
        idText = label("--- --- ---", size = 36f, bold = true, color = Color.BLACK)
        statusText = label("Avvio...")

        // The support, cancel and stop buttons share this area; refresh shows exactly one of them,
        // depending on the session and pending state.
        supportButton = Button(this).apply {
            text = "Richiedi assistenza"
            body.addView(this)
        }
        cancelButton = Button(this).apply {
            text = "Annulla richiesta"
            body.addView(this)
        }
        stopButton = Button(this).apply {
            text = "Interrompi l'assistenza"
            setTextColor(Color.rgb(185, 28, 28))
            body.addView(this)
        }

        // This setPadding replaces the 6dp top and bottom padding from label with 24dp above and
        // none below, which sets this section apart.
        label("Controllo a distanza", bold = true, color = Color.BLACK)
            .setPadding(0, dp(24), 0, 0)
        // Left empty here; refresh sets its text and color depending on whether InputService
        // reports itself enabled.
        controlText = label("")
        controlButton = Button(this).apply {
            text = "Attiva il controllo a distanza"
            body.addView(this)
        }
        batteryButton = Button(this).apply {
            text = "Non limitare la batteria"
            body.addView(this)
        }

        label("Per ricevere le richieste quando l'app è chiusa, Vaultic Helper resta attivo con una notifica fissa.", size = 13f)

        setContentView(root)
        // Inset di sistema gestiti da noi, così header e contenuti
        // non finiscono sotto barre di stato/navigazione.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 the typed insets API gives the status and navigation bar sizes;
                // padding root top and bottom by them keeps the header and scroll area clear of
                // the bars.
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(0, bars.top, 0, bars.bottom)
            } else {
                // Older releases only offer the systemWindowInset getters, which give the same top
                // and bottom values.
                view.setPadding(
                    0,
                    insets.systemWindowInsetTop,
                    0,
                    insets.systemWindowInsetBottom,
                )
            }
            // Returned as received rather than consumed.
            insets
        }

        // Root is brand-colored so the padded bar areas match the header, while body gets the same
        // light gray as the scroll view.
        root.setBackgroundColor(brand)
        body.setBackgroundColor(Color.rgb(250, 250, 250))

        supportButton.setOnClickListener { askSupport() }
        // With no service instance in State, the tap does nothing.
        cancelButton.setOnClickListener { HelperService.State.service?.cancelSupport() }
        stopButton.setOnClickListener { HelperService.State.service?.endSession(true, "Sessione interrotta dal cliente") }
        controlButton.setOnClickListener { explainAccessibility() }
        batteryButton.setOnClickListener {
            // The package: URI names this app, so the system dialog asks about this app only;
            // refresh hides the button once the app is already exempt.
            val uri = Uri.parse("package:$packageName")
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    uri,
                ),
            )
        }

        // Notifications need a runtime permission only from Android 13, so earlier versions skip
        // the request; request code 1 is the only code used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // Started on every onCreate; the request dialog's send action returns without sending
        // while State.service is null.
        HelperService.start(this)
        // Covers the case where the request intent itself creates the activity; onNewIntent covers
        // an instance that is already running.
        handleExternalRequest(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in line with the latest intent, so a later recreation sees
        // this one, with its action cleared, rather than an earlier one.
        setIntent(intent)
        handleExternalRequest(intent)
    }

    /** Richiesta da un'altra app: con ACTION_REQUEST_SUPPORT la schermata
     * di richiesta si apre già precompilata. */
    private fun handleExternalRequest(intent: Intent?) {
        // Any other action, or a null intent, leaves the screen as it is.
        if (intent?.action != ACTION_REQUEST_SUPPORT) return
        // Extras are trimmed and capped, the name at 80 characters and the message at 500; a blank
        // value becomes null, so the dialog falls back to the saved name or an empty message.
        val name = intent.getStringExtra(EXTRA_NAME)?.trim()?.take(80)
            ?.takeIf { it.isNotEmpty() }
        val message = intent.getStringExtra(EXTRA_MESSAGE)?.trim()?.take(500)
            ?.takeIf { it.isNotEmpty() }
        // With the action cleared, the same intent delivered here again stops at the first check
        // instead of opening a second dialog.
        intent.action = null // evita di gestire di nuovo la stessa richiesta
        val state = HelperService.State
        // A running session takes precedence over a pending request when choosing the message; in
        // either case no dialog opens.
        if (state.sessionWith != null || state.supportPending) {
            val msg = if (state.sessionWith != null) "Assistenza già in corso."
            else "Richiesta di assistenza già inviata."
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            return
        }
        askSupport(name, message)
    }

    override fun onResume() {
        super.onResume()
        // The listener is held only while the activity is in the foreground; refresh also runs
        // once directly, so the screen is current before the next state change.
        HelperService.State.listener = { refresh() }
        refresh()
    }

    override fun onPause() {
        // Cleared before leaving the foreground, so State keeps no callback into this paused
        // activity and hidden views are not redrawn.
        HelperService.State.listener = null
        super.onPause()
    }

    private fun refresh() {
        val s = HelperService.State
        idText.text = HelperService.formatId(s.myId)
        val session = s.sessionWith
        // Priority order: an active session, then a pending request with an appointment, then a
        // plain pending request, and otherwise the service's own status text. A session therefore
        // hides any pending state.
        statusText.text = when {
            session != null -> "$session sta controllando questo telefono."
            s.supportPending && s.appointment != null ->
                "Appuntamento fissato: ${formatAppointment(s.appointment!!)}. " +
                    "A quell'ora tieni il telefono acceso con questa app aperta."
            s.supportPending ->
                "Richiesta inviata: se il tecnico è disponibile si collega a breve, " +
                    "altrimenti fissa un appuntamento."
            else -> s.status
        }
        // Red during a session, green while a request is pending, dark gray when idle.
        statusText.setTextColor(
            if (session != null) Color.rgb(185, 28, 28)
            else if (s.supportPending) ok else Color.DKGRAY,
        )

        val pending = s.supportPending
        // The three conditions exclude each other and cover every case: idle shows request,
        // pending without a session shows cancel, and any session shows stop.
        supportButton.visibility = if (session == null && !pending) View.VISIBLE else View.GONE
        cancelButton.visibility = if (session == null && pending) View.VISIBLE else View.GONE
        stopButton.visibility = if (session != null) View.VISIBLE else View.GONE

        // Queried on every refresh, so returning from the accessibility settings updates this
        // section through onResume.
        val enabled = InputService.isEnabled()
        controlText.text = if (enabled)
            "Attivo: durante l'assistenza il tecnico potrà toccare e scrivere sul telefono."
        else
            "Non attivo: durante l'assistenza il tecnico potrà solo vedere lo schermo."
        controlText.setTextColor(if (enabled) ok else Color.rgb(180, 83, 9))
        controlButton.visibility = if (enabled) View.GONE else View.VISIBLE
        // Battery exemption is also checked again on every refresh, which hides the button once
        // the system reports the app as not optimized.
        val pm = getSystemService(PowerManager::class.java)
        batteryButton.visibility =
            if (pm.isIgnoringBatteryOptimizations(packageName)) View.GONE else View.VISIBLE
    }

    /**
     * Parses an ISO-8601 timestamp with an offset, converts it to the device time zone and formats
     * it in Italian as weekday, day, month name, 'alle' and 24-hour time; if parsing fails, the
     * raw string is shown unchanged.
     */
    private fun formatAppointment(iso: String): String = try {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("EEEE d MMMM 'alle' HH:mm", Locale.ITALIAN))
    } catch (e: Exception) {
        iso
    }

    /**
     * Builds the request form inside a dialog. For the name, a preset from an external intent wins
     * over the saved value. The message comes only from the preset, the slot always starts empty,
     * and the email is always the saved one.
     */
    private fun askSupport(presetName: String? = null, presetMessage: String? = null) {
        val prefs = Prefs(this)
        val d = resources.displayMetrics.density
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), 0)
        }
        // Adds each field to form in the order of calls; a null value gives an empty field, so the
        // hint shows.
        fun field(hint: String, value: String?, type: Int = InputType.TYPE_CLASS_TEXT): EditText =
            EditText(this).apply {
                this.hint = hint
                setText(value ?: "")
                inputType = type
                form.addView(this)
            }
        val name = field(
            "Il tuo nome o quello dell'azienda",
            presetName ?: prefs.customerName,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        )
        val message = field(
            "Di cosa hai bisogno? (facoltativo)",
            presetMessage,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        )
        val slot = field("Quando preferisci? (facoltativo)", null)
        val email = field(
            "Email per la conferma (facoltativa)",
            prefs.customerEmail,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        )
        AlertDialog.Builder(this)
            .setTitle("Richiedi assistenza")
            .setView(form)
            .setPositiveButton("Invia") { _, _ ->
                val customerName = name.text.toString().trim()
                // The name needs at least 2 characters after trimming, so "A" or spaces only stops
                // here with a toast.
                if (customerName.length < 2) {
                    Toast.makeText(this, "Scrivi il tuo nome.", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // Without a service instance, nothing is sent and no message is shown.
                val service = HelperService.State.service ?: return@setPositiveButton
                // Optional fields that are empty after trimming are sent as null. The callback
                // shows a toast only when an error comes back; success shows nothing here.
                service.requestSupport(
                    customerName,
                    message.text.toString().trim().ifEmpty { null },
                    slot.text.toString().trim().ifEmpty { null },
                    email.text.toString().trim().ifEmpty { null },
                ) { error ->
                    if (error != null) {
                        Toast.makeText(this, "Richiesta non inviata: $error", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    private fun explainAccessibility() {
        // Su Android 13+ l'accessibilità può risultare "con restrizioni"
        // finché non viene sbloccata dalla scheda App.
        val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val text = buildString {
            append("Per permettere al tecnico di toccare e scrivere sul telefono:\n\n")
            // On Android 13 and later the restricted-settings step is numbered 1 and the
            // accessibility step becomes 2; otherwise the accessibility step is 1.
            if (restricted) {
                append("1. Se Android dice \"Impostazione con restrizioni\": apri Impostazioni > App > Vaultic Helper Client, tocca i tre puntini in alto a destra > \"Consenti impostazioni con restrizioni\", poi torna qui.\n")
                append("2. ")
            } else append("1. ")
            append("Nella pagina che si apre tocca \"Vaultic Helper Client - controllo a distanza\" (a volte dentro \"App installate\") e attivalo.")
            append("\n\nIl controllo funziona solo durante un'assistenza che hai accettato, e puoi interromperla quando vuoi.")
        }
        AlertDialog.Builder(this)
            .setTitle("Attiva il controllo a distanza")
            .setMessage(text)
            .setPositiveButton("Apri le impostazioni") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    companion object {
        /** Intent pubblico per aprire questa app con una richiesta
         * precompilata tramite gli extra EXTRA_NAME ed EXTRA_MESSAGE.
         * I campi vengono precompilati ma l'invio richiede sempre conferma
         * dell'utente. */
        const val ACTION_REQUEST_SUPPORT = "it.computerlab.vaultichelper.action.RICHIEDI_ASSISTENZA"
        /**
         * Extra keys read by handleExternalRequest; both values are optional strings.
         */
        const val EXTRA_NAME = "nome"
        const val EXTRA_MESSAGE = "messaggio"
    }
}
