/*
 * Checks what MainActivity sends to its page for deep links, back presses and pause/resume,
 * driving it through Robolectric and reading the recorded events; navigations() reduces NAVIGATE
 * payloads to their url strings.
 */
package ma.bacydeck.allomeca

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** APP_READY, deep links, back and the page lifecycle. */
class NavigationTest : AppTest() {
    private fun link(key: String, url: String) = Intent(app, MainActivity::class.java).putExtra(key, url)

    private fun MainActivity.navigations() = emitted("NAVIGATE").map { it!!.getString("url") }

    @Test
    fun appReadyEmitsTheParkedLinkAndTheCachedToken() {
        val activity = start(link("navigate_url", "/missions/42")).get()
        // Before ready() the link is held back, so nothing has been navigated yet.
        assertEquals(emptyList<String>(), activity.navigations())
        activity.ready()
        assertEquals(listOf("/missions/42"), activity.navigations())
        assertTrue(activity.scripts.any { "window.__fcmToken = \"t1\";" in it })
        assertEquals("t1", activity.emitted("FCM_TOKEN_REFRESH").single()!!.getString("token"))
    }

    @Test
    fun linksOfANewIntentNavigateAtOnce() {
        val controller = start()
        controller.get().ready()
        controller.newIntent(link("url", "/missions/7"))
        // The absolute link to another host must be dropped; only the relative path /missions/7 is
        // expected.
        controller.newIntent(link("navigate_url", "https://evil.example/missions/8"))
        idle()
        assertEquals(listOf("/missions/7"), controller.get().navigations())
    }

    @Test
    fun backGoesToTheReadyPage() {
        val activity = start().get()
        activity.ready()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(false, activity.emitted("BACK_PRESSED").single()!!.getBoolean("canGoBack"))
    }

    @Test
    fun backUsesTheHistoryThenTheSystem() {
        val activity = start().get()
        // With history available, back calls goBack on the WebView; without it, back finishes the
        // activity.
        shadowOf(activity.page).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.page).goBackInvocations)
        shadowOf(activity.page).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleIsEmittedToTheTrustedPageOnly() {
        val controller = start()
        val activity = controller.get()
        controller.pause().resume()
        idle()
        assertEquals(1, activity.emitted("APP_BACKGROUND").size)
        // Two foreground events against one background: one comes from starting the activity and
        // one from the explicit resume.
        assertEquals(2, activity.emitted("APP_FOREGROUND").size)
        // After a page on another origin is loaded, the next pause must emit nothing, so the
        // background count stays at one.
        activity.loadPage("https://evil.example/")
        controller.pause()
        idle()
        assertEquals(1, activity.emitted("APP_BACKGROUND").size)
    }
}
