package it.computerlab.vaultichelper

import org.json.JSONArray
import org.json.JSONObject

/** Stringa all'indice [i], oppure null se l'indice manca o il valore è null. */
fun org.json.JSONArray.optStringOrNull(i: Int): String? =
    if (length() > i && !isNull(i)) optString(i) else null

/** Stringa del campo [name], oppure null se il campo manca o il valore è null. */
fun org.json.JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null
