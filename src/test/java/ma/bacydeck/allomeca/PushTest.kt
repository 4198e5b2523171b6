/*
 * Checks the Firebase messaging service. A new token is saved in the allomeca_push preferences and
 * passed to the open page. A message received while the activity runs goes to the page as
 * FCM_FOREGROUND with no notification. One received after a pause becomes a notification on the
 * allomeca_default channel, whose tap intent opens MainActivity with the message url.
 */
package ma.bacydeck.allomeca

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import ma.bacydeck.allomeca.push.AlloMecaFirebaseService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private fun service() = Robolectric.buildService(AlloMecaFirebaseService::class.java).create().get()

    /**
     * Messages carry only a data map, so title, body and url all come from data keys.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("to").setData(mapOf(*data)).build()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun newTokenIsStoredAndHandedToThePage() {
        val activity = start().get()
        service().onNewToken("t2")
        idle()
        assertEquals("t2", app.getSharedPreferences("allomeca_push", 0).getString("fcm_token", null))
        assertEquals("t2", activity.emitted("FCM_TOKEN_REFRESH").single()!!.getString("token"))
    }

    @Test
    fun foregroundMessageGoesToThePage() {
        val activity = start().get()
        service().onMessageReceived(message("title" to "Mission", "body" to "Acceptée", "url" to "/missions/9"))
        idle()
        val payload = activity.emitted("FCM_FOREGROUND").single()!!
        assertEquals(listOf("Mission", "Acceptée"), listOf(payload.getString("title"), payload.getString("body")))
        assertEquals("/missions/9", payload.getJSONObject("data").getString("url"))
        assertEquals(0, notifications().size)
    }

    @Test
    fun backgroundMessageIsANotificationThatOpensTheApp() {
        start().pause()
        service().onMessageReceived(message("url" to "/missions/9"))
        val notification = notifications().single()
        assertEquals("allomeca_default", notification.channelId)
        // With no title in the data, the notification falls back to the literal title
        // Notification.
        assertEquals("Notification", notification.extras.getString(Notification.EXTRA_TITLE))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("/missions/9", intent.getStringExtra(MainActivity.EXTRA_NAVIGATE_URL))
    }
}
