package com.pritezo.aibuds.starburst

import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.abmate.AbMateLink
import com.pritezo.aibuds.earphone.AICmdUtils
import com.pritezo.aibuds.earphone.EarphoneDevice
import com.pritezo.aikit.starburst.StarBurstKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The StarBurst kit, chosen for AbMate glasses, authorizes through the glasses' Bluetooth exchange and the cloud's token. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstKitAuthTest {
    private val rig = AiRig()
    private lateinit var link: AbMateLink
    private lateinit var glasses: EarphoneDevice
    private lateinit var device: StarBurstDevice

    private val cloud = StarBurstCloud()

    @Before
    fun setUp() {
        cloud.start()
        rig.launch()
        link = AbMateLink(rig.dart)
        glasses = link.connect(AbMateLink.advertisement("A4:C1:08:0F:9E:61"), "GLASSES", 0)
        // The glasses' StarBurst frames travel in AI frames on the link.
        device = StarBurstDevice { MyApplication.abMateManager!!.repository.onReceiveData(AICmdUtils.assembleAICmd(it)) }
        cloud.device(device)
        assertTrue("kit chosen", rig.dart.await { MyApplication.aiKitManager.aiKit is StarBurstKit })
    }

    @After
    fun tearDown() {
        rig.release()
        cloud.shutdown()
    }

    /** Hands the device what the phone wrote to the link, while waiting for [done]. */
    private fun await(done: () -> Boolean) = rig.dart.await(15_000) {
        device.take(link)
        done()
    }

    @Test
    fun projectSetAuthorizesTheKitThroughTheGlasses() {
        val dart = rig.dart
        val auth = dart.listen("authResult")
        assertEquals(0, dart.call("getAiKitType").value)
        val reply = dart.call("setProjectId", mapOf("projectId" to "p1", "customPrompt" to "be brief", "startupId" to "s1"))
        assertTrue("authorized", await { reply.answered && MyApplication.aiKitManager.authState == 3 })
        assertEquals(3, auth.last())
        assertEquals(3, dart.call("getAuthResult").value)
        assertTrue((MyApplication.aiKitManager.aiKit as StarBurstKit).isBtInitReady())
        // The agent asked the device in order: its credentials, its token request, the token's signature.
        assertEquals(listOf("FGS", "FND", "TKN"), device.messages.map { it.getString("sid") })
        assertEquals("tok-dev1", device.messages.last().getString("token"))
    }
}
