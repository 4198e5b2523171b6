package ma.bacydeck.allomeca.web

object NativeCapabilities {

    val ALL: List<String> = listOf("background_location", "audio_file", "open_external")

    fun documentStartScript(capabilities: List<String> = ALL): String {
        val array = org.json.JSONArray()
        capabilities.forEach { array.put(it) }
        return "window.nativeCapabilities = " + array + ";"
    }

    fun allowedOriginRule(baseUrl: String): String? {
        if (baseUrl.isBlank() || baseUrl.any { it.isWhitespace() || it == '\\' }) return null
        val uri = try { java.net.URI(baseUrl) } catch (_: Exception) { return null }
        if (uri.rawUserInfo != null || uri.userInfo != null) return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val defaultPort = if (scheme == "http") 80 else 443
        // The default port is dropped so the result matches what browsers report as
        // window.location.origin.
        val port = uri.port.takeUnless { it == -1 || it == defaultPort }?.let { ":$it" } ?: ""
        if (uri.port != -1 && uri.port !in 1..65535) return null
        val rule = "$scheme://$host$port"
        if (rule == "*") return null
        return rule
    }
}
