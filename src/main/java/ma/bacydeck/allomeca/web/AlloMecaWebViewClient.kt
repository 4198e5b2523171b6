/*
 * Decides, for each navigation, whether the WebView loads the URL itself or hands it to
 * ExternalNavigator. It also reports page loads to BridgeDispatcher. Pages outside the trusted
 * base URL trigger the optional callback.
 */
package ma.bacydeck.allomeca.web

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AlloMecaWebViewClient(
    private val dispatcher: BridgeDispatcher,
    private val externalNavigator: ExternalNavigator? = null,
    private val baseUrl: String = "",
    private val onUntrustedNavigation: (() -> Unit)? = null
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString()
        // Without a navigator, every URL loads inside the WebView.
        val navigator = externalNavigator ?: return false
        if (ExternalUrlPolicy.shouldOverrideInWebView(url) is ExternalUrlPolicy.OverrideDecision.LoadInWebView) {
            return false
        }
        // Sub-frame navigations leaving the WebView are blocked outright.
        if (request != null && !request.isForMainFrame) return true
        return navigator.handleWebViewNavigation(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // An empty baseUrl turns this trust check off. The callback fires on every page start
        // outside the trusted origin.
        if (baseUrl.isNotEmpty() && !OutboundGuard.isTrustedPage(url, baseUrl)) onUntrustedNavigation?.invoke()
        // Injected at both start and finish, so the flag is present in whichever document ends up
        // loaded.
        dispatcher.injectDeviceType()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        dispatcher.injectDeviceType()
    }
}
