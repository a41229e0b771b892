// Stand-in for the Ximalaya business SDK's web view (see BusinessSDK.kt): a plain WebView with the
// SDK's callbacks.
package com.xmly.businesssdk.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.xmly.businesssdk.webview.bridge.callback.UIEventCallback
import com.xmly.businesssdk.webview.bridge.callback.WebViewEventCallback

class IWebView(private val webView: WebView) {
    var uiEventCallback: UIEventCallback? = null
        private set
    var webViewEventCallback: WebViewEventCallback? = null
        private set

    val view: View get() = webView

    fun loadUrl(url: String) = webView.loadUrl(url)

    fun setUIEventCallback(callback: UIEventCallback?) { uiEventCallback = callback }

    fun setWebViewEventCallback(callback: WebViewEventCallback?) { webViewEventCallback = callback }
}

interface PageLoadCallback {
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView?, url: String?)
    fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    fun onSchemeError(url: String, exception: Exception)
}

/** Hands the page events to the callback; a URL of an unknown scheme is reported as a scheme error. */
class BusinessWebViewClient(private val callback: PageLoadCallback) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = callback.onPageStarted(view, url, favicon)

    override fun onPageFinished(view: WebView?, url: String?) = callback.onPageFinished(view, url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (request.url.scheme !in setOf("http", "https", "about", "file")) {
            callback.onSchemeError(url, IllegalArgumentException("unsupported scheme: $url"))
            return true
        }
        return callback.shouldOverrideUrlLoading(view, request)
    }
}
