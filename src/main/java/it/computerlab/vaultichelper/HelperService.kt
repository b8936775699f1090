package it.computerlab.vaultichelper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.properties.Delegates
import org.json.JSONArray
import org.json.JSONObject

/** Stringa all'indice [i], oppure null se l'indice manca o il valore è null. */
fun org.json.JSONArray.optStringOrNull(i: Int): String? =
    if (length() > i && !isNull(i)) optString(i) else null

/** Stringa del campo [name], oppure null se il campo manca o il valore è null. */
fun org.json.JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null

/**
 * Servizio sempre attivo: tiene la connessione all'hub, riceve le richieste del tecnico e,
 * durante un'assistenza accettata, condivide lo schermo e passa i comandi a InputService.
 */
class HelperService : Service() {

    /** Stato condiviso con le schermate; ogni modifica avvisa listener sul thread principale. */
    object State {
        private val main = Handler(Looper.getMainLooper())
        private fun <T> watched(initial: T) =
            Delegates.observable(initial) { _, _, _ -> main.post { listener?.invoke() } }

        var service: HelperService? by watched(null)
        var myId: String? by watched(null)
        var sessionWith: String? by watched(null)
        var supportPending by watched(false)
        var appointment: String? by watched(null)
        var status by watched("Avvio...")
        var listener: (() -> Unit)? = null
    }

    /** Richiesta di controllo in attesa della risposta del cliente (ConsentActivity). */
    var pendingDescription: String? = null
    var pendingVerified = false

    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private lateinit var hub: HubClient
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        State.myId = prefs.lastKnownId
        State.supportPending = prefs.pendingSupportId != null
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Vaultic Helper", NotificationManager.IMPORTANCE_LOW),
        )
        showNotification()
        State.service = this
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "consenso" -> startCapture(
                intent.getIntExtra("resultCode", 0),
                intent.getParcelableExtra<Intent>("resultData") ?: return START_STICKY,
            )
            ACTION_STOP -> endSession(true, "Sessione interrotta dal cliente")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        endSession(true, "Servizio chiuso")
        hub.onClosed = null
        hub.close()
        main.removeCallbacksAndMessages(null)
        State.service = null
        super.onDestroy()
    }

    /** Si collega all'hub e, se la connessione cade, riprova dopo una pausa. */
    private fun connect() {
        State.status = "Connessione all'hub..."
        val client = HubClient(getString(R.string.hub_url))
        hub = client
        client.onConnected = { register(client) }
        client.onClosed = { reason ->
            State.status = "Non collegato ($reason): nuovo tentativo tra poco."
            main.postDelayed({ if (hub === client) connect() }, RETRY_MS)
        }
        client.on("ControlRequest") { a ->
            main.post {
                pendingDescription = a.optStringOrNull(0)
                pendingVerified = a.optBoolean(1)
                startActivity(Intent(this, ConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        client.on("Appointment") { a -> State.appointment = a.optStringOrNull(0) }
        client.on("Tap") { a -> input { it.tap(a.getDouble(0).toFloat(), a.getDouble(1).toFloat()) } }
        client.on("Swipe") { a ->
            input {
                it.swipe(a.getDouble(0).toFloat(), a.getDouble(1).toFloat(),
                    a.getDouble(2).toFloat(), a.getDouble(3).toFloat(), a.getLong(4))
            }
        }
        client.on("Text") { a -> input { it.text(a.optString(0)) } }
        client.on("EndSession") { a ->
            main.post { endSession(false, a.optStringOrNull(0) ?: "Sessione terminata dal tecnico") }
        }
        client.connect()
    }

    private fun register(client: HubClient) {
        client.invoke("Register", arrayOf(prefs.deviceKey, prefs.lastKnownId)) { result, error ->
            val id = (result as? JSONObject)?.optStringOrNull("id")
            if (id == null) {
                State.status = "Registrazione non riuscita: ${error ?: "risposta non valida"}"
            } else {
                prefs.lastKnownId = id
                State.myId = id
                State.status = "Collegato: in attesa di richieste."
            }
        }
    }

    /** Il tecnico agisce sul telefono solo durante un'assistenza accettata. */
    private fun input(action: (InputService) -> Unit) = main.post {
        val service = InputService.instance
        if (State.sessionWith != null && service != null) action(service)
    }

    fun requestSupport(name: String, message: String?, slot: String?, email: String?, callback: (String?) -> Unit) {
        hub.invoke("RequestSupport", arrayOf(name, message, slot, email)) { result, error ->
            val request = result as? JSONObject
            if (error == null && request != null) {
                prefs.customerName = name
                prefs.customerEmail = email
                prefs.pendingSupportId = request.getLong("id")
                prefs.pendingSupportToken = request.optStringOrNull("token")
                State.appointment = null
                State.supportPending = true
            }
            main.post { callback(error ?: if (request == null) "risposta non valida" else null) }
        }
    }

    fun cancelSupport() {
        hub.invoke("CancelSupport", arrayOf(prefs.pendingSupportId, prefs.pendingSupportToken)) { _, error ->
            if (error == null) clearSupport()
        }
    }

    private fun clearSupport() {
        prefs.pendingSupportId = null
        prefs.pendingSupportToken = null
        State.appointment = null
        State.supportPending = false
    }

    /** Risposta del cliente all'ultima richiesta di controllo. */
    fun respond(accepted: Boolean) {
        hub.send("ControlAnswer", accepted)
        pendingDescription = null
    }

    /** Con il permesso di cattura concesso, parte l'assistenza e lo schermo va all'hub. */
    private fun startCapture(resultCode: Int, data: Intent) {
        val who = pendingDescription ?: return
        respond(true)
        // Il tecnico ha preso in carico la richiesta di assistenza.
        clearSupport()
        State.sessionWith = who
        showNotification()
        val mp = getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data)
        if (mp == null) {
            endSession(true, "Condivisione dello schermo non riuscita")
            return
        }
        projection = mp
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = endSession(true, "Condivisione dello schermo interrotta")
        }, main)
        val metrics = resources.displayMetrics
        val imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader.setOnImageAvailableListener({ r -> r.acquireLatestImage()?.use { sendFrame(it) } }, main)
        reader = imageReader
        display = mp.createVirtualDisplay(
            "vaultic", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, null,
        )
    }

    private fun sendFrame(image: Image) {
        val plane = image.planes[0]
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(padded, 0, 0, image.width, image.height).compress(Bitmap.CompressFormat.JPEG, 60, jpeg)
        hub.send("Frame", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), image.width, image.height)
    }

    /** Chiude l'assistenza; con [notify] l'hub viene avvisato che l'ha chiusa il cliente. */
    fun endSession(notify: Boolean, reason: String) {
        if (State.sessionWith == null) return
        State.sessionWith = null
        display?.release()
        reader?.close()
        projection?.stop()
        display = null
        reader = null
        projection = null
        if (notify) hub.send("SessionEnded", reason)
        State.status = reason
        showNotification()
    }

    /** La notifica fissa, oppure "Assistenza in corso" con il pulsante per interromperla. */
    private fun showNotification() {
        val session = State.sessionWith
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(open)
        if (session == null) {
            builder.setContentTitle("Vaultic Helper attivo").setContentText("Pronto a ricevere le richieste di assistenza.")
        } else {
            val stop = PendingIntent.getService(
                this, 1, Intent(this, HelperService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
            )
            builder.setContentTitle("Assistenza in corso")
                .setContentText("$session sta controllando questo telefono.")
                .addAction(Notification.Action.Builder(null, "Interrompi", stop).build())
        }
        startForeground(
            NOTIFICATION_ID, builder.build(),
            if (session == null) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        )
    }

    companion object {
        private const val CHANNEL = "helper"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "interrompi"
        private const val RETRY_MS = 5000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, HelperService::class.java))
        }

        /** "482913057" diventa "482 913 057"; senza ID il segnaposto "--- --- ---". */
        fun formatId(id: String?): String = id?.chunked(3)?.joinToString(" ") ?: "--- --- ---"
    }
}
