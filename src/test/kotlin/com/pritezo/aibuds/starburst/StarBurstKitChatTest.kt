package com.pritezo.aibuds.starburst

import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.abmate.AbMateLink
import com.pritezo.aibuds.earphone.AICmdUtils
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.tone
import com.pritezo.aikit.starburst.StarBurstKit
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
 * against the loopback StarBurst cloud ([StarBurstCloud]). The kit serves AbMate glasses and is
 * authorized through their Bluetooth exchange ([StarBurstDevice]); the phone's microphone hears.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstKitChatTest {
    private val rig = AiRig()
    private val cloud = StarBurstCloud(listOf(StarBurstCloud.Voice("v1", "Anna", "ZNT002"), StarBurstCloud.Voice("v2", "Ben", "ZNT007")))
    private lateinit var link: AbMateLink
    private lateinit var device: StarBurstDevice

    @Before
    fun setUp() {
        cloud.start()
        val dart = rig.launch()
        link = AbMateLink(dart)
        link.connect(AbMateLink.advertisement("A4:C1:08:0F:9E:62"), "GLASSES", 0)
        device = StarBurstDevice { MyApplication.abMateManager!!.repository.onReceiveData(AICmdUtils.assembleAICmd(it)) }
        cloud.device(device)
        assertTrue("kit chosen", dart.await { MyApplication.aiKitManager.aiKit is StarBurstKit })
        val reply = dart.call("setProjectId", mapOf("projectId" to "p1", "customPrompt" to "be brief", "startupId" to "s1"))
        assertTrue("authorized", await(15_000) { reply.answered && MyApplication.aiKitManager.authState == 3 })
    }

    @After
    fun tearDown() {
        rig.release()
        cloud.shutdown()
    }

    /** Waits for [done], the glasses answering what the phone asks of them meanwhile. */
    private fun await(ms: Long = 8000, done: () -> Boolean) = rig.dart.await(ms) {
        device.take(link)
        done()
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

    /** Stops the chat as Flutter does, and lets the SDK end its round. */
    private fun stopChat() {
        assertNull(rig.dart.call("stopMultiAIChat").errorCode)
        rig.dart.idle()
    }

    @Test
    fun liveVoiceChatFromThePhoneMicrophone() {
        val chat = startChat(400)
        assertTrue("$chat", await { json(chat).any { it.has("answer") && it.getBoolean("isFinish") } })
        val question = json(chat).first { it.has("question") }.getString("question")
        // The microphone's first piece may come before the SDK listens.
        assertTrue(question, Regex("speech of (\\d+) ms").matchEntire(question)!!.groupValues[1].toInt() in 360..400)
        assertEquals("You said $question.", json(chat).filter { it.has("answer") }.joinToString("") { it.getString("answer") })
        assertEquals(listOf(question), cloud.heard)
        stopChat()
    }

    @Test
    fun aVoiceChatTheGlassesFailToStartIsNotAnsweredAsStarted() {
        // Start (type 0) with status 0, a failure: audio type, packet sizes and dialog 5 follow.
        device.sendVoiceChat(byteArrayOf(0, 0, 0, 40, 64, 1, 5, 0, 0, 0))
        assertTrue(await { device.voiceChat.isNotEmpty() })
        // The answer to the start (1) carries the failure (1).
        assertEquals(listOf(1, 1, 0), device.voiceChat.single().map { it.toInt() })
    }

    @Test
    fun theAgentVoiceIsOneTheCloudKnows() {
        val dart = rig.dart
        val known = dart.call("setAgentVoice", mapOf("agentId" to "a1", "voiceId" to "v2", "startupId" to "s1"))
        assertTrue(await { known.answered })
        assertEquals(true, known.value)
        // The next chat asks the cloud to speak with that voice.
        startChat(300)
        assertTrue(await { cloud.chatStarts.isNotEmpty() })
        assertEquals("v2", cloud.chatStarts.single().getString("ttsSpeakerId"))
        assertEquals("ZNT007", cloud.chatStarts.single().getString("role"))
        stopChat()

        val unknown = dart.call("setAgentVoice", mapOf("agentId" to "a1", "voiceId" to "v9", "startupId" to "s3"))
        assertTrue(await { unknown.answered })
        assertEquals(false, unknown.value)
    }
}
