/*
 * Builds a script that defines window.nativeBridge.sendMessage, which forwards the stringified
 * message to the channel object and does nothing if that object is absent.
 */
package ma.bacydeck.allomeca.web

object NativeBridgeShim {

    const val CHANNEL_NAME = "__allomecaNativeChannel"

    fun script(): String =
        "window.nativeBridge = { sendMessage: function (m) { " +
            "if (typeof $CHANNEL_NAME !== 'undefined') { " +
            "$CHANNEL_NAME.postMessage(String(m)); } } };"
}
