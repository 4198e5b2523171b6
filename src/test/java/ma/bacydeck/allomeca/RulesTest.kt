/*
 * Checks the pure policy objects behind links, the JavaScript bridge and location tracking,
 * feeding each one edge inputs and comparing exact results, mostly against base. One test records
 * InboundRouter's handler calls through a dynamic proxy, and another reaches the legacy
 * nativeBridge interface of a started MainActivity.
 */
package ma.bacydeck.allomeca

import java.lang.reflect.Proxy
import ma.bacydeck.allomeca.location.LocationStartPolicy
import ma.bacydeck.allomeca.location.LocationTrackingPolicy
import ma.bacydeck.allomeca.location.LocationTrackingPolicy.HttpAction
import ma.bacydeck.allomeca.web.BackNavigationPolicy
import ma.bacydeck.allomeca.web.BridgeDispatcher
import ma.bacydeck.allomeca.web.BridgeOriginPolicy
import ma.bacydeck.allomeca.web.ExternalUrlPolicy
import ma.bacydeck.allomeca.web.ExternalUrlPolicy.OverrideDecision.Ignore
import ma.bacydeck.allomeca.web.ExternalUrlPolicy.OverrideDecision.LaunchExternal
import ma.bacydeck.allomeca.web.ExternalUrlPolicy.OverrideDecision.LoadInWebView
import ma.bacydeck.allomeca.web.InboundRouter
import ma.bacydeck.allomeca.web.NativeBridge
import ma.bacydeck.allomeca.web.NativeCapabilities
import ma.bacydeck.allomeca.web.OutboundGuard
import ma.bacydeck.allomeca.web.StartLocationPayload
import ma.bacydeck.allomeca.web.parseInbound
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on. */
class RulesTest : AppTest() {
    private val base = "https://app.example"

    @Test
    fun externalUrlRules() {
        assertEquals(LaunchExternal("Tel:0600", null), ExternalUrlPolicy.validateOpenExternalRequest(" Tel:0600 "))
        assertEquals(LaunchExternal("waze://?q=x", "com.waze"), ExternalUrlPolicy.validateOpenExternalRequest("waze://?q=x"))
        assertEquals(Ignore, ExternalUrlPolicy.validateOpenExternalRequest("https:///no-host"))
        assertEquals(Ignore, ExternalUrlPolicy.validateOpenExternalRequest("market://details?id=x"))
        // blob URLs stay in the WebView, a scheme-relative //host URL is ignored, and an intent
        // URL skips the empty package= entry and binds to a.b.
        assertEquals(LoadInWebView, ExternalUrlPolicy.shouldOverrideInWebView("blob:https://app.example/1"))
        assertEquals(Ignore, ExternalUrlPolicy.shouldOverrideInWebView("//host:80/x"))
        val intent = "intent://x#Intent;package=;package=a.b;end"
        assertEquals(LaunchExternal(intent, "a.b"), ExternalUrlPolicy.shouldOverrideInWebView(intent))
        assertEquals(
            listOf("com.waze", null, "com.google.android.apps.maps", null),
            listOf("https://m.waze.com/ul", "https://notwaze.com/", "https://www.google.com/maps/place", "https://google.com/search")
                .map { ExternalUrlPolicy.resolveFallbackPackage(it) }
        )
    }

    @Test
    fun onlyTheAppsLocationEndpointIsTrusted() {
        // Only https with the same host in any case, port 443 and the exact /api/location path
        // passes; userinfo, subdomains, other ports, queries, dot segments and percent-encoding
        // fail.
        mapOf(
            "https://app.example/api/location" to true,
            "https://APP.example:443/api/location" to true,
            "http://app.example/api/location" to false,
            "https://app.example:8443/api/location" to false,
            "https://api.app.example/api/location" to false,
            "https://user@app.example/api/location" to false,
            "https://app.example/api/location?x=1" to false,
            "https://app.example/api/x/../location" to false,
            "https://app.example/api/%6Cocation" to false,
        ).forEach { (url, trusted) -> assertEquals(url, trusted, LocationTrackingPolicy.isEndpointTrusted(url, base)) }
        assertEquals(false, LocationTrackingPolicy.isEndpointTrusted("https://app.example/api/location", "$base/app"))
    }

    @Test
    fun trackingRules() {
        // 204 is OK; 401, 403 and 404 stop the service; 429 and 500 retry at the next tick.
        assertEquals(
            listOf(HttpAction.OK, HttpAction.STOP_SERVICE, HttpAction.STOP_SERVICE, HttpAction.STOP_SERVICE, HttpAction.RETRY_NEXT_TICK, HttpAction.RETRY_NEXT_TICK),
            listOf(204, 401, 403, 404, 429, 500).map { LocationTrackingPolicy.classifyHttpStatus(it) }
        )
        // The csrf_token cookie wins; an empty cookie value falls back to the trimmed page token,
        // and no cookie with a blank page token gives null.
        assertEquals("c", LocationTrackingPolicy.resolveCsrfToken("a=1; csrf_token=c", "p"))
        assertEquals("p", LocationTrackingPolicy.resolveCsrfToken("csrf_token=; x=1", " p "))
        assertNull(LocationTrackingPolicy.resolveCsrfToken(null, " "))
        // The id is trimmed and sent as a string, NaN accuracy becomes null and the bounds 90 and
        // -180 pass, while latitude 90.1 or a blank id gives null.
        assertEquals(
            """{"missionId":"7","lat":90,"lng":-180,"accuracy":null}""",
            LocationTrackingPolicy.buildLocationJsonBody(" 7 ", 90.0, -180.0, Float.NaN)
        )
        assertNull(LocationTrackingPolicy.buildLocationJsonBody("7", 90.1, 0.0, 1f))
        assertNull(LocationTrackingPolicy.buildLocationJsonBody(" ", 0.0, 0.0, 1f))
        assertEquals(
            listOf(true, true, true, false),
            listOf("a" to "a", "a" to null, null to "b", "a" to "b").map { LocationTrackingPolicy.shouldStopOnRequest(it.first, it.second) }
        )
        val max = LocationTrackingPolicy.MAX_SESSION_DURATION_MS
        // Expiry starts exactly at MAX_SESSION_DURATION_MS elapsed; one millisecond less, or a
        // clock that went backwards, does not expire.
        assertEquals(listOf(false, true, false), listOf(max - 1, max, -1L).map { LocationTrackingPolicy.isSessionExpired(1_000, 1_000 + it) })
    }

    @Test
    fun startPayloadIsValidatedAndClamped() {
        fun parse(json: String) = StartLocationPayload.fromJson(JSONObject(json))
        assertNull(parse("""{"missionId":42,"endpoint":"https://app.example/api/location"}"""))
        assertNull(parse("""{"missionId":"42","endpoint":"ftp://app.example/api/location"}"""))
        // Clamped: minIntervalMs 500 rises to 1000, minDistanceM -3 to 0 and heartbeatMs 9e9 falls
        // to 300000, while a blank csrfToken becomes null.
        assertEquals(
            StartLocationPayload("42", "HTTPS://a/b", null, 1_000, 0f, 300_000),
            parse("""{"missionId":" 42 ","endpoint":"HTTPS://a/b","csrfToken":" ","minIntervalMs":500,"minDistanceM":-3,"heartbeatMs":9e9}""")
        )
        // A string minIntervalMs is not read, which leaves 10000, and a plain http endpoint still
        // parses.
        assertEquals(10_000L, parse("""{"missionId":"1","endpoint":"http://a/b","minIntervalMs":"5000"}""")!!.minIntervalMs)
    }

    @Test
    fun originRules() {
        // Scheme and host are lowercased and port 443 and the path dropped, while port 8080 is
        // kept; userinfo, ftp and a backslash before @ give null.
        assertEquals("https://app.example", NativeCapabilities.allowedOriginRule("HTTPS://App.Example:443/x"))
        assertEquals("http://app.example:8080", NativeCapabilities.allowedOriginRule("http://app.example:8080"))
        assertEquals(
            listOf<String?>(null, null, null),
            listOf("https://u@app.example", "ftp://app.example", "https://app.example\\@evil").map { NativeCapabilities.allowedOriginRule(it) }
        )
        assertEquals("window.nativeCapabilities = [\"background_location\",\"audio_file\",\"open_external\"];", NativeCapabilities.documentStartScript())
        assertEquals(
            listOf(true, false),
            listOf("https://app.example/missions/1", "https://app.example.evil.com/").map { OutboundGuard.isTrustedPage(it, base) }
        )
        // The guard wraps the script so that it returns early unless window.location.origin equals
        // base, with the slashes escaped.
        assertEquals("(function(){if(window.location.origin!==\"https:\\/\\/app.example\"){return;}x();})();", OutboundGuard.guardedScript("x();", base))
        // Messages need an origin equal to base, with a trailing slash tolerated, and must come
        // from the main frame; a null origin is refused.
        assertEquals(
            listOf(true, false, false, false),
            listOf("https://app.example/" to true, base to false, "https://evil.example" to true, null to true)
                .map { (origin, mainFrame) -> BridgeOriginPolicy.isAccepted(origin, mainFrame, base) }
        )
    }

    @Test
    fun inboundMessagesAreParsedAndRouted() {
        // Input that is not JSON, or has an empty type, gives null; a payload that is not an
        // object becomes null beside its type.
        assertNull(parseInbound("not json"))
        assertNull(parseInbound("""{"type":""}"""))
        assertEquals("X" to null, parseInbound("""{"type":"X","payload":[1]}"""))
        val calls = mutableListOf<String>()
        val handlers = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BridgeDispatcher.Handlers::class.java)) { _, method, args ->
            calls += method.name + (args?.toList() ?: "")
            null
        } as BridgeDispatcher.Handlers
        // Only two of the four messages reach a handler: a numeric url and a START payload with
        // only missionId are dropped, and a blank missionId reaches the stop handler as null.
        listOf(
            """{"type":"OPEN_EXTERNAL_URL","payload":{"url":5}}""",
            """{"type":"STOP_BACKGROUND_LOCATION","payload":{"missionId":"  "}}""",
            """{"type":"START_BACKGROUND_LOCATION","payload":{"missionId":"1"}}""",
            """{"type":"EXIT_APP"}""",
        ).forEach { message -> parseInbound(message)!!.let { (type, payload) -> InboundRouter.route(type, payload, handlers) } }
        assertEquals(listOf("onStopBackgroundLocation[null]", "onExitApp"), calls)
    }

    @Test
    fun legacyBridgeDropsSensitiveTypes() {
        cacheFcmToken()
        val activity = start().get()
        shadowOf(app).clearNextStartedActivities()
        val bridge = shadowOf(activity.page).getJavascriptInterface("nativeBridge") as NativeBridge
        // Through the legacy interface, OPEN_EXTERNAL_URL must launch nothing, and only one
        // FCM_TOKEN_REFRESH, carrying t1, is expected after both messages.
        bridge.sendMessage("""{"type":"OPEN_EXTERNAL_URL","payload":{"url":"tel:1"}}""")
        bridge.sendMessage("""{"type":"REQUEST_FCM_TOKEN"}""")
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("t1", activity.emitted("FCM_TOKEN_REFRESH").single()!!.getString("token"))
    }

    @Test
    fun startAndBackDecisions() {
        val untrusted = StartLocationPayload("1", "https://evil.example/api/location", null, 1, 0f, 1)
        // An untrusted endpoint is rejected before the foreground and permission flags are looked
        // at; with a trusted endpoint, foreground is checked before permission.
        assertEquals(LocationStartPolicy.Decision.REJECT_UNTRUSTED_ENDPOINT, LocationStartPolicy.decide(untrusted, base, false, false))
        val trusted = untrusted.copy(endpoint = "https://app.example/api/location")
        assertEquals(
            listOf(LocationStartPolicy.Decision.REJECT_NOT_FOREGROUND, LocationStartPolicy.Decision.REJECT_NO_PERMISSION, LocationStartPolicy.Decision.START),
            listOf(false to false, true to false, true to true).map { LocationStartPolicy.decide(trusted, base, it.first, it.second) }
        )
        // Back goes native here even though the current URL is on another host; with a null URL
        // and the last flag false, it falls back to the system.
        assertEquals(BackNavigationPolicy.Action.GO_BACK_NATIVE, BackNavigationPolicy.decide(true, "https://evil.example/", base, true))
        assertEquals(BackNavigationPolicy.Action.FALLBACK_SYSTEM, BackNavigationPolicy.decide(true, null, base, false))
    }
}
