package ma.bacydeck.allomeca

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ma.bacydeck.allomeca.location.MissionLocationService
import ma.bacydeck.allomeca.web.StartLocationPayload
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationTest : AppTest() {
    private val start = """{"type":"START_BACKGROUND_LOCATION","payload":{"missionId":"42","endpoint":"https://app.example/api/location"}}"""

    private fun nextService() = shadowOf(app).nextStartedService

    @Test
    fun trustedStartRunsTheService() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        start().get().deliver(start)
        val intent = nextService()
        assertEquals(MissionLocationService.ACTION_START, intent.action)
        assertEquals("42", intent.getStringExtra(MissionLocationService.EXTRA_MISSION_ID))
        assertEquals("https://app.example/api/location", intent.getStringExtra(MissionLocationService.EXTRA_ENDPOINT))
    }

    @Test
    fun untrustedEndpointStartsNothing() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        start().get().deliver(start.replace("app.example", "evil.example"))
        assertNull(nextService())
    }

    @Test
    fun startWithoutPermissionIsParkedUntilTheGrant() {
        val activity = start().get()
        activity.deliver(start)
        assertNull(nextService())
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(true)
        assertEquals("42", nextService().getStringExtra(MissionLocationService.EXTRA_MISSION_ID))
    }

    @Test
    fun stopIsSentToTheService() {
        start().get().deliver("""{"type":"STOP_BACKGROUND_LOCATION","payload":{"missionId":"42"}}""")
        val intent = nextService()
        assertEquals(MissionLocationService.ACTION_STOP, intent.action)
        assertEquals("42", intent.getStringExtra(MissionLocationService.EXTRA_MISSION_ID))
    }

    // The service itself, posting to a loopback server.

    private val requests = LinkedBlockingQueue<Triple<String, Map<String, String?>, String>>()
    private var status = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/location") { exchange ->
            val headers = listOf("Cookie", "X-CSRF-Token").associateWith { exchange.requestHeaders.getFirst(it) }
            requests += Triple(exchange.requestMethod, headers, exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun runService(inForeground: Boolean): MissionLocationService {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start()
        if (!inForeground) activity.pause()
        val endpoint = "http://127.0.0.1:${server.address.port}/api/location"
        CookieManager.getInstance().setCookie(endpoint, "session=s1")
        MissionLocationService.start(app, StartLocationPayload("42", endpoint, "tok", 1_000, 0f, 60_000))
        val service = Robolectric.buildService(MissionLocationService::class.java, nextService()).create().startCommand(0, 1).get()
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5; longitude = -7.6; accuracy = 12f }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
        return service
    }

    @Test
    fun backgroundLocationIsPosted() {
        runService(inForeground = false)
        val (method, headers, body) = requests.poll(5, TimeUnit.SECONDS)!!
        assertEquals("POST", method)
        assertEquals(mapOf("Cookie" to "session=s1", "X-CSRF-Token" to "tok"), headers)
        assertEquals("""{"missionId":"42","lat":33.5,"lng":-7.6,"accuracy":12}""", JSONObject(body).toString())
    }

    @Test
    fun unauthorisedAnswerStopsTheService() {
        status = 401
        val service = runService(inForeground = false)
        requests.poll(5, TimeUnit.SECONDS)!!
        repeat(50) { if (!shadowOf(service).isStoppedBySelf) { Thread.sleep(50); idle() } }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun nothingIsSentInTheForeground() {
        runService(inForeground = true)
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS))
    }
}
