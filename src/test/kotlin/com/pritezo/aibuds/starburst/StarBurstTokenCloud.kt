package com.pritezo.aibuds.starburst

import com.pellanex.sdk.api.ServerDomainType
import com.pellanex.sdk.core.network.NetworkConstants
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** The StarBurst cloud's token endpoint on loopback: a token for a request that the device signed with its [secret]. */
internal class StarBurstTokenCloud(private val secret: () -> String) {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8())
                val sign = StarBurstDevice.tokenSign(body.getString("productKey"), body.getString("deviceName"), body.get("timestamp").toString(), secret())
                if (body.getString("sign") != sign) return MockResponse().setResponseCode(401)
                return MockResponse().setBody(JSONObject().put("token", "tok-${body.getString("deviceName")}")
                    .put("expireTime", System.currentTimeMillis() + 86_400_000L).put("appId", "app1").toString())
            }
        }
    }

    /** Starts it and points the StarBurst SDK at it. */
    fun start() {
        server.start()
        System.setProperty("starburst.server", server.url("/").toString().removeSuffix("/"))
        // The SDK reads the server when its domain is set (an earlier program in this JVM may have set it).
        NetworkConstants.setServerDomain(ServerDomainType.DOMESTIC)
    }

    fun stop() {
        server.shutdown()
        System.clearProperty("starburst.server")
    }
}
