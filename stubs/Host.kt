/*
 * Stand-in for the parts of the phone that Robolectric (the host) leaves out, as Android would do
 * them: it creates the services that the app starts and hands later intents to the same instance,
 * opens the activities that the app starts, plays the system's screens (the screen-capture dialog,
 * the accessibility and battery settings, the notification permission) as a user answers them,
 * gives InputService the window's accessibility nodes, and reads the screen back as text. The
 * app's own code makes every decision. The phone console (Phone.kt) and the tests drive it.
 */
package it.computerlab.vaultichelper.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PathMeasure
import android.graphics.RectF
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import it.computerlab.vaultichelper.InputService
import it.computerlab.vaultichelper.MainActivity
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class Host {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toastsSeen = 0
    private var gesturesSeen = 0
    /** The activity that asked for screen capture while the system's dialog shows. */
    private var captureFor: Pair<Activity, Intent>? = null
    /** The service, window and focused view that InputService's nodes were last built for. */
    private var rootKey: List<Any?>? = null
    /** What the phone did for the system since the last screen: InputService's gestures and text. */
    val events = mutableListOf<String>()

    val top: Activity? get() = activities.lastOrNull()?.get()
    val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && activityOf(it.context) == top }

    private fun activityOf(context: Context?): Activity? = context as? Activity ?: (context as? ContextWrapper)?.let { activityOf(it.baseContext) }

    /** The user taps the launcher icon. */
    fun start() = open(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN))

    /** Lets the main looper run for [ms] of real time: hub messages arrive on OkHttp's threads. */
    fun run(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    /** Runs until [done] holds, at most [ms]; true when it held. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            step()
        }
        return true
    }

    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        while (true) {
            shadowOf(app).nextStartedService?.let { startService(it) }
                ?: shadowOf(app).nextStartedActivity?.let { startActivity(it) }
                ?: break
        }
        val finished = activities.filter { it.get().isFinishing }
        if (finished.isNotEmpty()) {
            finished.forEach { it.pause().stop().destroy() }
            activities.removeAll(finished)
            activities.lastOrNull()?.resume()
        }
        val input = InputService.instance ?: return
        val gestures = shadowOf(input).gesturesDispatched
        gestures.drop(gesturesSeen).forEach { events += "InputService: ${describe(it.description())}" }
        gesturesSeen = gestures.size
        // The active window's nodes, built again only when the service, that window or its focused view changes.
        val window = windows().lastOrNull()
        val key = listOf(input, window, window?.findFocus())
        if (key != rootKey) {
            rootKey = key
            shadowOf(input).setRootInActiveWindow(window?.let { node(it) })
        }
    }

    private fun describe(gesture: android.accessibilityservice.GestureDescription): String {
        val stroke = gesture.getStroke(0)
        val measure = PathMeasure(stroke.path, false)
        val from = FloatArray(2).also { measure.getPosTan(0f, it, null) }
        val to = FloatArray(2).also { measure.getPosTan(measure.length, it, null) }
        if (measure.length > 0f) return "scorrimento da ${from[0].toInt()},${from[1].toInt()} a ${to[0].toInt()},${to[1].toInt()} (${stroke.duration} ms)"
        val at = RectF().also { stroke.path.computeBounds(it, true) }
        return "tocco ${at.left.toInt()},${at.top.toInt()} (${stroke.duration} ms)"
    }

    /** The accessibility node that Android gives a service for [view], with its children. */
    private fun node(view: View): AccessibilityNodeInfo {
        val node = AccessibilityNodeInfo.obtain()
        view.onInitializeAccessibilityNodeInfo(node)
        if (view is EditText) {
            shadowOf(node).setOnPerformActionListener { action, args ->
                val text = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT && text != null) {
                    view.setText(text)
                    events += "InputService: testo \"$text\" in {${view.hint}}"
                }
                true
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) if (view.getChildAt(i).isShown) shadowOf(node).addChild(node(view.getChildAt(i)))
        return node
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun startActivity(intent: Intent) {
        when {
            intent.action == Settings.ACTION_ACCESSIBILITY_SETTINGS -> systemScreen {
                // The user turns on "Vaultic Helper Client - controllo a distanza": Android connects it.
                val service = Robolectric.buildService(InputService::class.java).create().get()
                AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
            }
            intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> systemScreen {
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            }
            intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> systemScreen {
                // Android 13 and later ask the user; the user allows.
                shadowOf(app).grantPermissions(*intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!)
            }
            intent.filterEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()) -> {
                activities.last().pause()
                captureFor = top!! to intent
            }
            else -> open(intent)
        }
    }

    /** A system screen comes up over the app and goes back at once, answered as the user would. */
    private fun systemScreen(answer: () -> Unit) {
        activities.lastOrNull()?.pause()
        answer()
        activities.lastOrNull()?.resume()
    }

    /** Opens an activity of the app, or hands the intent to the running one when its launch mode says so. */
    fun open(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        val running = activities.find { it.get().javaClass.name == info.name }
        if (running != null && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            activities.remove(running)
            activities.lastOrNull()?.pause()
            activities += running
            running.newIntent(intent)
        } else {
            activities.lastOrNull()?.pause()
            @Suppress("UNCHECKED_CAST")
            activities += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
        }
        run(50)
    }

    /** The system's screen-capture dialog answers the activity that asked for it. */
    private fun answerCapture(start: Boolean) {
        val (activity, intent) = captureFor ?: return
        captureFor = null
        val data = if (start) Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projectionToken()) else null
        shadowOf(activity).receiveResult(intent, if (start) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        activities.last().resume()
    }

    /** The token that the system's dialog hands back: a Binder for IMediaProjection. */
    private fun projectionToken(): Binder = object : Binder() {
        override fun queryLocalInterface(descriptor: String): android.os.IInterface {
            val type = Class.forName("android.media.projection.IMediaProjection")
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
                when (method.returnType) {
                    java.lang.Boolean.TYPE -> true
                    Integer.TYPE -> 0
                    android.os.IBinder::class.java -> this
                    else -> null
                }
            } as android.os.IInterface
        }
    }

    fun click(text: String): Boolean {
        if (captureFor != null) {
            if (text != "Avvia ora" && text != "Annulla") return false
            answerCapture(text == "Avvia ora")
        } else {
            val button = windows().flatMap { views(it) }.lastOrNull { it is Button && it.text.toString() == text }
            if (button != null) button.performClick()
            else notifications().flatMap { it.actions?.toList() ?: emptyList() }
                .find { it.title.toString() == text }?.actionIntent?.send() ?: return false
        }
        run()
        return true
    }

    /** Types into the field whose hint starts [line]; the rest of the line is the text. */
    fun type(line: String): Boolean {
        val field = windows().flatMap { views(it) }.filterIsInstance<EditText>()
            .find { it.hint != null && line.startsWith(it.hint.toString()) } ?: return false
        field.requestFocus()
        field.setText(line.removePrefix(field.hint.toString()).trim())
        run(50)
        return true
    }

    fun back() {
        val dialog = dialog
        when {
            captureFor != null -> answerCapture(false)
            dialog != null -> dialog.cancel()
            else -> top?.onBackPressed()
        }
        run()
    }

    /** Another app sends [action] with string extras, given as KEY=VALUE. */
    fun intent(line: String) {
        val action = line.substringBefore(' ')
        val intent = Intent(action)
        Regex("""(\w+)=(.*?)(?=\s+\w+=|$)""").findAll(line.substringAfter(' ', "")).forEach {
            intent.putExtra(it.groupValues[1], it.groupValues[2])
        }
        open(intent)
        run()
    }

    fun stop() {
        activities.reversed().forEach { it.pause().stop().destroy() }
        activities.clear()
        services.values.forEach { it.destroy() }
        services.clear()
        InputService.instance?.onUnbind(null)
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun windows(): List<View> = listOfNotNull(top?.window?.decorView, dialog?.window?.decorView)

    private fun views(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The screen as text: the top window, new toasts, the app's notifications and what InputService did. */
    fun screen(): String = buildString {
        if (captureFor != null) {
            appendLine("== Android: condividere lo schermo con Vaultic Helper Client?")
            appendLine("  [Annulla] [Avvia ora]")
        } else {
            windows().forEach { window ->
                appendLine(if (window === top?.window?.decorView) "== ${top!!.javaClass.simpleName}" else "== finestra")
                views(window).forEach {
                    when {
                        it is Button -> appendLine("  [${it.text}]")
                        it is EditText -> appendLine("  {${it.hint}}: ${it.text}")
                        it is TextView && it.text.isNotEmpty() -> appendLine("  ${it.text}")
                    }
                }
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            appendLine("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        notifications().forEach { n ->
            val actions = n.actions?.joinToString("") { " [${it.title}]" } ?: ""
            appendLine("notifica: ${n.extras.getCharSequence("android.title")} - ${n.extras.getCharSequence("android.text")}$actions")
        }
        events.forEach { appendLine(it) }
        events.clear()
    }

    /** A PNG of the activity with any dialog drawn over it. */
    fun shot(file: File) {
        val root = top!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
