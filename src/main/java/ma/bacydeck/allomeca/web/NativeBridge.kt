/*
 * Receives messages from page JavaScript, splits each into a type and a payload with parseInbound,
 * and drops sensitive types when legacy is set. It then posts dispatch to the main thread.
 */
package ma.bacydeck.allomeca.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

class NativeBridge(
    private val dispatcher: BridgeDispatcher,
    private val legacy: Boolean = false
) {

    /**
     * JavascriptInterface methods are called off the main thread, so handlers are posted here to
     * run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun sendMessage(message: String) {
        val (type, payload) = parseInbound(message) ?: return
        if (legacy && BridgeOriginPolicy.isSensitive(type)) {
            return
        }
        mainHandler.post { dispatcher.handleInbound(type, payload) }
    }

}

/**
 * Returns null for invalid JSON or a missing or empty type. The payload is null when it is absent
 * or is not an object.
 */
fun parseInbound(message: String): Pair<String, JSONObject?>? {
    val envelope = try { JSONObject(message) } catch (_: Exception) { return null }
    val type = envelope.optString("type", "")
    if (type.isEmpty()) return null
    return type to envelope.optJSONObject("payload")
}
