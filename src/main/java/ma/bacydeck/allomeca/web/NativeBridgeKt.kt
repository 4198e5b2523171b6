@file:JvmName("NativeBridgeKt")

package ma.bacydeck.allomeca.web

import org.json.JSONObject

fun parseInbound(message: String): Pair<String, JSONObject?>? {
    // Malformed JSON yields null, and so does an empty or missing type. A payload that is not an
    // object becomes null.
    val envelope = try { JSONObject(message) } catch (_: Exception) { return null }
    val type = envelope.optString("type", "")
    if (type.isEmpty()) return null
    return type to envelope.optJSONObject("payload")
}
