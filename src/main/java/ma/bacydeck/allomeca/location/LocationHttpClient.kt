/*
 * Posts a JSON location update to an endpoint and turns the outcome into a
 * LocationTrackingPolicy.HttpAction. postLocation accepts only http or https URLs that have a
 * host, and sends the body with optional cookie and CSRF headers. It reads the status code, drains
 * the response body and lets LocationTrackingPolicy.classifyHttpStatus choose the action. A
 * rejected endpoint, a non-HTTP connection or any thrown exception yields RETRY_NEXT_TICK, and
 * whatever connection was opened is disconnected in the finally block.
 */
package ma.bacydeck.allomeca.location

import java.net.HttpURLConnection
import java.net.URI

/**
 * Minimal JDK HttpURLConnection POST client for location updates.
 */
class LocationHttpClient(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 10_000,
) {
    fun postLocation(
        endpoint: String,
        cookieHeader: String?,
        csrfToken: String?,
        bodyJson: String,
    ): LocationTrackingPolicy.HttpAction {
        // Declared outside try so that finally can disconnect it, and it stays null on the early
        // returns before openConnection.
        var connection: HttpURLConnection? = null
        return try {
            val uri = URI(endpoint)
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                return LocationTrackingPolicy.HttpAction.RETRY_NEXT_TICK
            }
            if (uri.host.isNullOrBlank()) {
                return LocationTrackingPolicy.HttpAction.RETRY_NEXT_TICK
            }

            val openedConnection = (uri.toURL().openConnection() as? HttpURLConnection)
                ?: return LocationTrackingPolicy.HttpAction.RETRY_NEXT_TICK
            connection = openedConnection
            openedConnection.apply {
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                // With redirects off, a 3xx status reaches classifyHttpStatus directly instead of
                // the cookie and token being resent to another location.
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!cookieHeader.isNullOrEmpty()) {
                    setRequestProperty("Cookie", cookieHeader)
                }
                if (!csrfToken.isNullOrEmpty()) {
                    setRequestProperty("X-CSRF-Token", csrfToken)
                }
            }

            val bytes = bodyJson.toByteArray(Charsets.UTF_8)
            // The fixed length is the UTF-8 byte count, not the character count, so a body of "é"
            // declares 2 bytes.
            openedConnection.setFixedLengthStreamingMode(bytes.size)
            openedConnection.outputStream.use { output ->
                output.write(bytes)
                output.flush()
            }

            val statusCode = openedConnection.responseCode
            val responseStream = if (statusCode in 200..299) {
                openedConnection.inputStream
            } else {
                // errorStream can be null when the server sent no body, hence the safe call below.
                openedConnection.errorStream
            }
            // The body is read and discarded, so only the status code decides the result.
            responseStream?.use { input ->
                val buffer = ByteArray(8 * 1024)
                while (input.read(buffer) != -1) {
                    // Drain the response body.
                }
            }

            LocationTrackingPolicy.classifyHttpStatus(statusCode)
        } catch (error: Exception) {
            // URI syntax errors, timeouts and I/O failures all map to a retry on the next tick
            // instead of propagating.
            LocationTrackingPolicy.HttpAction.RETRY_NEXT_TICK
        } finally {
            try {
                connection?.disconnect()
            } catch (error: Exception) {
                // Ignore disconnect failures.
            }
        }
    }
}
