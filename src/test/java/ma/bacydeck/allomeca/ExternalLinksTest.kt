package ma.bacydeck.allomeca

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExternalLinksTest : AppTest() {
    private fun opened() = startedActivities().map { it.action to it.dataString }

    @Test
    fun openExternalUrlStartsAViewActivity() {
        val activity = start().get()
        opened()
        for (url in listOf("tel:+212600000000", "waze://?ll=33.5,-7.6", "https://maps.google.com/?q=x", "javascript:alert(1)", " ")) {
            activity.deliver("""{"type":"OPEN_EXTERNAL_URL","payload":{"url":"$url"}}""")
        }
        assertEquals(
            listOf("tel:+212600000000", "waze://?ll=33.5,-7.6", "https://maps.google.com/?q=x").map { Intent.ACTION_VIEW to it },
            opened()
        )
    }

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageNavigationToOtherSchemesIsHandedOff() {
        val activity = start().get()
        opened()
        val client = shadowOf(activity.page).webViewClient
        val overridden = listOf(
            "intent://scan#Intent;scheme=zxing;package=com.example.scan;end" to true,
            "market://details?id=com.waze" to true,
            "http://app.example/next" to true,
            "file:///etc/hosts" to false,
            "tel:123" to false,
        ).map { (url, mainFrame) -> client.shouldOverrideUrlLoading(activity.page, request(url, mainFrame)) }
        assertEquals(listOf(true, true, false, true, true), overridden)
        val started = opened()
        assertEquals(listOf("zxing", "market"), started.map { Uri.parse(it.second).scheme })
    }
}
