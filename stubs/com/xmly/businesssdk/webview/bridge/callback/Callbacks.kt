// Stand-in for the Ximalaya business SDK's JavaScript bridge callbacks (see BusinessSDK.kt).
package com.xmly.businesssdk.webview.bridge.callback

interface UIEventCallback {
    fun onTabLayoutVisibilityChangeRequested(visible: Boolean, callback: (success: Boolean, message: String?) -> Unit)
    fun onTabLayoutVisibilityQueryRequested(callback: (success: Boolean, visible: String?) -> Unit)
    fun onCloseWebViewContainerRequested(callback: (success: Boolean, message: String?) -> Unit)
    fun onNotifyPageUrl(url: String, callback: (success: Boolean, data: String?) -> Unit)
}

interface WebViewEventCallback {
    fun onEvent(params: Map<String, Any>)
}
