package ma.bacydeck.allomeca

import android.Manifest
import android.app.NotificationManager
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun startsTheWebAppWithTheBridge() {
        val activity = start().get()
        activity.loadPage("https://app.example")
        assertEquals("https://app.example", shadowOf(activity.page).lastLoadedUrl)
        assertNotNull(shadowOf(activity.page).getJavascriptInterface("nativeBridge"))
        assertTrue("window.deviceType = 'android';" in activity.scripts)
        val channels = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(channels.getNotificationChannel("allomeca_default"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val drawer = (activity.page.parent as ViewGroup).getChildAt(1) as ViewGroup
        assertEquals("Restart", (drawer.getChildAt(1) as Button).text)
    }
}
