/*
 * Wraps a private SharedPreferences file that holds the device key, the last ID, the customer
 * details and the pending request, with one key per property. Every setter writes through apply,
 * so the write reaches disk asynchronously, but later reads in the same process already see the
 * new value.
 */
package it.computerlab.vaultichelper

import android.content.Context

import java.security.SecureRandom

/** Stato persistente dell'app: chiave dispositivo, ultimo ID, dati del cliente. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("vaultic_helper", Context.MODE_PRIVATE)

    /** Chiave stabile che identifica questo dispositivo, creata al primo uso. */
    val deviceKey: String
        get() {
            // The key is created on the first read and stored; every later read returns that
            // stored value.
            sp.getString("deviceKey", null)?.let { return it }
            val key = newKey()
            sp.edit().putString("deviceKey", key).apply()
            return key
        }

    var lastKnownId: String?
        get() = sp.getString("lastKnownId", null)
        set(v) = sp.edit().putString("lastKnownId", v).apply()

    /** Nome ed email del cliente, usati per precompilare il modulo di richiesta. */
    var customerName: String?
        get() = sp.getString("customerName", null)
        set(v) = sp.edit().putString("customerName", v).apply()

    var customerEmail: String?
        get() = sp.getString("customerEmail", null)
        set(v) = sp.edit().putString("customerEmail", v).apply()

    /** Id della richiesta di assistenza in attesa. */
    var pendingSupportId: Long?
        get() = if (sp.contains("pendingSupportId")) sp.getLong("pendingSupportId", 0) else null
        set(v) {
            // Removing the key for null lets the getter's contains check return null; a stored 0
            // still reads back as 0 rather than as absent.
            sp.edit().also { ed ->
                if (v == null) ed.remove("pendingSupportId") else ed.putLong("pendingSupportId", v)
            }.apply()
        }

    /** Token della richiesta di assistenza in attesa. */
    var pendingSupportToken: String?
        get() = sp.getString("pendingSupportToken", null)
        set(v) = sp.edit().putString("pendingSupportToken", v).apply()

    /**
     * 32 random bytes, each formatted as two uppercase hex digits, give a 64-character key;
     * negative bytes format as their unsigned value, so -1 becomes FF.
     */
    private fun newKey(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02X".format(it) }
    }
}
