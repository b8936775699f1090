/*
 * The accessibility service that performs the technician's input. Android connects it once the
 * customer turns it on in the accessibility settings; HelperService hands it the hub's taps,
 * swipes and text only while a session that the customer accepted runs.
 */
package it.computerlab.vaultichelper

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** Controllo a distanza: tocchi, scorrimenti e testo del tecnico. */
class InputService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** Tocco breve nel punto dato, in pixel dello schermo. */
    fun tap(x: Float, y: Float) = swipe(x, y, x, y, TAP_MS)

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, ms: Long) {
        val path = Path().apply {
            moveTo(x1, y1)
            lineTo(x2, y2)
        }
        val stroke = GestureDescription.StrokeDescription(path, 0, ms.coerceAtLeast(1))
        dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
    }

    /** Scrive il testo nel campo che ha il focus, se c'è. */
    fun text(text: String) {
        val field = focusedField(rootInActiveWindow) ?: return
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    private fun focusedField(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (node == null || node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) focusedField(node.getChild(i))?.let { return it }
        return null
    }

    companion object {
        private const val TAP_MS = 50L

        @Volatile var instance: InputService? = null
            private set

        /** Vero finché Android tiene il servizio collegato. */
        fun isEnabled() = instance != null
    }
}
