package com.pritezo.aibuds.starburst

import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.abmate.AbMateLink
import com.pritezo.aibuds.earphone.EarphoneDevice
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.tone
import com.pritezo.aikit.pritezo.PritezoKit
import com.pritezo.opus.tool.OpusUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** StarBurstChannel's live voice chat heard through the AbMate glasses, which send their speech in Opus. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstGlassesChatTest {
    private val rig = AiRig()
    private lateinit var glasses: EarphoneDevice

    @Before
    fun setUp() {
        // The Pritezo kit and its loopback cloud serve the glasses (forced, as its channel config allows).
        PritezoChannelConfig.forceEnabled = true
        rig.launch()
        // Glasses that stream Opus (information entry 0x92).
        glasses = AbMateLink(rig.dart).connect(AbMateLink.advertisement("A4:C1:08:0F:9E:60"), "GLASSES", 0, 0x92 to byteArrayOf(1))
        assertTrue("kit chosen", rig.dart.await { MyApplication.aiKitManager.aiKit is PritezoKit })
    }

    @After
    fun tearDown() {
        PritezoChannelConfig.forceEnabled = false
        AiKit.CHAT_ENERGY_GATE_ENABLED = false
        AiKit.CHAT_ENERGY_GATE_OPEN_DBFS = -50f
        rig.release()
    }

    /** The glasses' microphone hears [pcm] (16 kHz mono): sent as 80-byte Opus packets, 40 ms each, on their record channel (0xB2). */
    private fun glassesHear(pcm: ByteArray) {
        val opus = OpusUtils.getInstance()
        val encoder = opus.createEncoder(16000, 1, 2048)
        opus.encoderSetCtl(encoder, OpusUtils.OPUS_SET_BITRATE_REQUEST, 16000)
        opus.encoderSetCtl(encoder, 4006, 0)
        fun send(samples: ShortArray) {
            val packet = ByteArray(200)
            glasses.notify(0xB2, *packet.copyOf(opus.encode(encoder, samples, 640, packet)))
        }
        // Silence until the chat's audio reaches the cloud: what comes before is not heard.
        assertTrue(rig.dart.await { send(ShortArray(640)); rig.cloud.audioBytes.get() > 0 })
        val samples = OpusUtils.byteArrayToShortArray(pcm)
        for (frame in 0 until samples.size / 640) send(samples.copyOfRange(frame * 640, frame * 640 + 640))
        opus.destroyEncoder(encoder)
    }

    /** Starts the chat as Flutter does and returns the aiChat events. */
    private fun startChat(): List<Any?> {
        // The cloud ends each stretch of speech (its VAD is on with continuous chat and break-voice).
        rig.flutterPreferences("flutter.continuousChatStatus" to true, "flutter.breakVoiceStatus" to true)
        rig.setProject()
        val chat = rig.dart.listen("aiChat")
        val start = rig.dart.call("startMultiAIChat", mapOf("startupId" to "g1"))
        rig.startServices()
        assertTrue(start.answered)
        assertNull(start.errorCode)
        return chat
    }

    /** How long the cloud heard speech, from its first finished answer ("You said speech of N ms."). */
    private fun heardMs(chat: List<Any?>): Int {
        var answer: String? = null
        assertTrue("$chat", rig.dart.await(8000) {
            answer = chat.map { JSONObject(it as String) }.firstOrNull { it.getBoolean("isFinish") && it.optString("answer").isNotEmpty() }?.getString("answer")
            answer != null
        })
        return Regex("You said speech of (\\d+) ms\\.").matchEntire(answer!!)!!.groupValues[1].toInt()
    }

    @Test
    fun aChatHearsTheGlasses() {
        val chat = startChat()
        glassesHear(tone(400) + AiRig.PAUSE)
        // Opus's frame edges lengthen the speech a little.
        heardMs(chat).let { assertTrue("$it ms", it in 380..460) }
        assertNull(rig.dart.call("stopMultiAIChat").errorCode)
    }

    /** The gate that Flutter sets applies to the glasses' Opus stream: frames below its level reach the cloud as silence. */
    @Test
    fun theEnergyGateSilencesTheGlassesQuietSpeech() {
        assertNull(rig.dart.call("setAiChatEnergyGate", mapOf("enabled" to true, "openDbfs" to -10.0)).errorCode)
        val chat = startChat()
        // A quiet stretch (about -15 dBFS) before a loud one (about -5 dBFS): the gate opens only on the loud one.
        val quiet = tone(400)
        val loud = OpusUtils.shortArrayToByteArray(OpusUtils.byteArrayToShortArray(quiet).map { (it * 3).toShort() }.toShortArray())
        glassesHear(quiet + loud + AiRig.PAUSE)
        // Without the gate the cloud would hear about 800 ms.
        heardMs(chat).let { assertTrue("$it ms", it in 380..460) }
    }
}
