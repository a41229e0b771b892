// Stand-in for the Ximalaya business SDK (a vendor AAR, not served): a plain stand-in for the
// Ximalaya audio platform. Init succeeds locally; the web view is a real WebView whose default
// page is the system property "xmly.server" (about:blank without it); the audio service only
// keeps the play state that the pages set.
package com.xmly.businesssdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.WebView
import com.xmly.businesssdk.config.BusinessSdkConfig
import com.xmly.businesssdk.webview.IWebView

class BusinessSDK private constructor(val config: BusinessSdkConfig) {

    val audioService = AudioService()
    val webViewManager = WebViewManager()

    fun hideFloatingPlayer(activity: Activity) = Unit

    fun loadDefaultUrl(webView: IWebView) {
        webView.loadUrl(System.getProperty("xmly.server") ?: "about:blank")
    }

    class AudioService {
        @Volatile
        var isPlaying = false
            private set

        fun play() { isPlaying = true }
        fun pause() { isPlaying = false }
        fun resume() { isPlaying = true }
    }

    class WebViewManager {
        fun createWebView(context: Context): IWebView = IWebView(WebView(context))
    }

    companion object {
        @Volatile
        private var instance: BusinessSDK? = null

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun init(application: Application, config: BusinessSdkConfig, callback: (Boolean) -> Unit) {
            instance = BusinessSDK(config)
            callback(true)
        }

        @JvmStatic
        fun getInstance(): BusinessSDK = checkNotNull(instance) { "BusinessSDK is not initialized" }
    }
}
