package com.pritezo.aibuds.starburst

import com.pellanex.sdk.api.ServerDomainType
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.network.NetworkConstants
import com.pritezo.aibuds.MyApplication
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.tone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The StarBurst kit's own jobs through the start: its live voice chat and the agent's voice,
 * against the loopback StarBurst cloud ([StarBurstCloud]). The server names the StarBurst kit for
 * the watch; the kit is authorized for the device before each job.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstKitChatTest {
    private val rig = AiRig()
    private val cloud = StarBurstCloud(listOf(StarBurstCloud.Voice("v1", "Anna", "ZNT002"), StarBurstCloud.Voice("v2", "Ben", "ZNT007")))

    @Before
    fun setUp() {
        System.setProperty("starburst.server", cloud.start())
        NetworkConstants.setServerDomain(ServerDomainType.DOMESTIC)
        val dart = rig.start("starburst")
        assertTrue("StarBurst kit", dart.await { dart.call("getAiKitType").value == 0 })
        dart.call("setProjectId", mapOf("projectId" to "p1", "customPrompt" to "be brief", "startupId" to "s1"))
        authorize()
        assertTrue("authorized", dart.await { MyApplication.aiKitManager.authState == 3 })
    }

    @After
    fun tearDown() {
        rig.release()
        cloud.shutdown()
        System.clearProperty("starburst.server")
        NetworkConstants.setServerDomain(ServerDomainType.DOMESTIC)
    }

    /** The device's auth as the SDK keeps it: a token the cloud gave the device, and its signature. */
    private fun authorize() {
        cloud.device("pk1", "dev1", "secret1")
        val ts = System.currentTimeMillis()
        val body = JSONObject().put("productKey", "pk1").put("deviceName", "dev1").put("timestamp", ts).put("signMethod", "hmacsha1")
            .put("sign", StarBurstCloud.hmac("hmacsha1", "secret1", "productKey=pk1&deviceName=dev1&timestamp=$ts"))
        val request = Request.Builder().url(NetworkConstants.getTokenUrl()).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val token = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
        val signedAt = System.currentTimeMillis().toString()
        val sign = StarBurstCloud.hmac("hmacsha256", "secret1",
            "appId=${token.getString("appId")}&token=${token.getString("token")}&productKey=pk1&deviceName=dev1&timestamp=$signedAt")
        AuthApiImpl.getInstance(rig.app).hasAuth("pk1", "dev1", null, token.getLong("expireTime"), sign, token.getString("token"), signedAt, token.getString("appId"))
    }

    private fun json(events: List<Any?>) = events.map { JSONObject(it as String) }

    /** Starts a chat as Flutter does, the phone's microphone hearing [ms] of speech. */
    private fun startChat(ms: Int): List<Any?> {
        val chat = rig.dart.listen("aiChat")
        rig.speak(tone(ms))
        val start = rig.dart.call("startMultiAIChat", mapOf("startupId" to "s2"))
        rig.startServices()
        assertTrue(start.answered)
        assertNull(start.errorCode)
        return chat
    }

    @Test
    fun liveVoiceChatFromThePhoneMicrophone() {
        val chat = startChat(400)
        assertTrue("$chat", rig.dart.await(8000) { json(chat).any { it.has("answer") && it.getBoolean("isFinish") } })
        assertEquals("speech of 400 ms", json(chat).first { it.has("question") }.getString("question"))
        assertEquals("You said speech of 400 ms.", json(chat).filter { it.has("answer") }.joinToString("") { it.getString("answer") })
        assertEquals(listOf("speech of 400 ms"), cloud.heard)
        assertNull(rig.dart.call("stopMultiAIChat").errorCode)
    }

    @Test
    fun theAgentVoiceIsOneTheCloudKnows() {
        val dart = rig.dart
        val known = dart.call("setAgentVoice", mapOf("agentId" to "a1", "voiceId" to "v2", "startupId" to "s1"))
        assertTrue(dart.await { known.answered })
        assertEquals(true, known.value)
        // The next chat asks the cloud to speak with that voice.
        startChat(300)
        assertTrue(dart.await(8000) { cloud.chatStarts.isNotEmpty() })
        assertEquals("v2", cloud.chatStarts.single().getString("ttsSpeakerId"))
        assertEquals("ZNT007", cloud.chatStarts.single().getString("role"))
        dart.call("stopMultiAIChat")

        val unknown = dart.call("setAgentVoice", mapOf("agentId" to "a1", "voiceId" to "v9", "startupId" to "s3"))
        assertTrue(dart.await { unknown.answered })
        assertEquals(false, unknown.value)
    }
}
