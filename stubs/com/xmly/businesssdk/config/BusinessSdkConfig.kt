// Stand-in for the Ximalaya business SDK's configuration (see BusinessSDK.kt).
package com.xmly.businesssdk.config

class BusinessSdkConfig private constructor(val appId: String?, val debugMode: Boolean) {
    class Builder {
        private var appId: String? = null
        private var debugMode = false

        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setDebugMode(debugMode: Boolean) = apply { this.debugMode = debugMode }
        fun build() = BusinessSdkConfig(appId, debugMode)
    }
}
