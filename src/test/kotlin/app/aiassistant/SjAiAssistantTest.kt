/*
 * Exercises the AI assistant API: a session the device starts and where its voice packets go, the
 * photo request's true or false result, and pictures sent in parts, one of them with a lost part.
 * The glasses and assistant are instance fields, so each test gets a new GlassesPlayer. Under
 * CMD_AI_ASSISTANT, voice packets use id 2 and picture parts use id 1. A picture's first part
 * holds a leading byte, its total length as a little-endian int, then data.
 */
package app.aiassistant

import com.dornerex.sdk.GlassesPlayer
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.RequestType
import com.dornerex.sdk.entity.ResponseResultType
import com.dornerex.sdk.urnText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SjAiAssistantTest {
    private val glasses = GlassesPlayer()
    private val assistant = glasses.watch.wmApps.appAiAssistant

    @Test
    fun theDeviceStartsTheAssistantAndItsVoiceGoesToTheRightStream() {
        val states = assistant.observeAssistantState.test()
        val voice = assistant.observeAudioData.test()
        val longVoice = assistant.observeLongChatAudioData.test()
        // An execute on C001 from the device starts the assistant. The state stream gets true, and
        // the app answers C001 with RESPONSE_EACH and a single 0 byte.
        glasses.sendNode("C001", ByteArray(0), action = RequestType.REQ_TYPE_EXECUTE.type)
        states.assertValue(true)
        val answer = glasses.lastNodes()
        assertEquals(ResponseResultType.RESPONSE_EACH.type, answer.actionType.toInt())
        assertEquals("C001", answer.items.single().urnText())
        assertArrayEquals(byteArrayOf(0), answer.items.single().data)
        // The payload 0, 7, 8 reaches the voice stream as 7, 8, because the first byte is not part
        // of the audio.
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 2, byteArrayOf(0, 7, 8))
        voice.assertValue { it.contentEquals(byteArrayOf(7, 8)) }
        // In a long chat the same packet goes to the long-chat stream.
        glasses.sendNode("C101", ByteArray(0), action = RequestType.REQ_TYPE_EXECUTE.type)
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 2, byteArrayOf(0, 9))
        longVoice.assertValue { it.contentEquals(byteArrayOf(9)) }
        // The long-chat packet went to the long-chat stream alone, so the plain voice stream still
        // holds just its first packet.
        assertEquals(1, voice.values().size)
    }

    @Test
    fun takePhotoIsTrueOnlyForAZeroAnswer() {
        val ok = assistant.takePhotoAndSend().test()
        assertEquals("C103", glasses.lastNodes().items.single().urnText())
        // Answer 0 gives true; any other byte, here 1, gives false.
        glasses.sendNode("C103", byteArrayOf(0))
        ok.assertValue(true)
        val failed = assistant.takePhotoAndSend().test()
        glasses.sendNode("C103", byteArrayOf(1))
        failed.assertValue(false)
    }

    @Test
    fun aPictureWithALostPartIsAskedForAgainThenJoined() {
        val pictures = assistant.observeVideoFrame.test()
        // The start part is a 0, then the length 6 as a little-endian int, then bytes 1 and 2.
        val start = byteArrayOf(0) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(6).array() + byteArrayOf(1, 2)
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 1, start, divide = 1, index = 0)
        // Part 1 is lost: the last part (2) makes the app ask for index 1.
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 1, byteArrayOf(5, 6), divide = 3, index = 2)
        val ask = glasses.written.last()
        // The ask is cmdType 0x1f and cmdId 3, with the missing index as a little-endian int in
        // its payload.
        assertEquals(0x1f.toByte(), ask.cmdType)
        assertEquals(3.toShort(), ask.cmdId)
        assertEquals(1, ByteBuffer.wrap(ask.payload).order(ByteOrder.LITTLE_ENDIAN).int)
        // No picture is emitted yet, because the joined bytes fall short of the six announced.
        pictures.assertNoValues()
        // Command 4 carries the resent part: index 1 as a little-endian int, then its bytes 3 and
        // 4, which complete the six.
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 4, byteArrayOf(1, 0, 0, 0, 3, 4))
        val picture = pictures.values().single()
        assertEquals(9, picture.frameType)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), picture.frameData)
    }

    @Test
    fun voiceAndAPictureInPartsInterleavedStayApart() {
        val pictures = assistant.observeVideoFrame.test()
        val voice = assistant.observeAudioDataOfNoStorageDevice.test()
        val start = byteArrayOf(0) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4).array() + byteArrayOf(1, 2)
        // These voice packets start with byte 2 and go to observeAudioDataOfNoStorageDevice, where
        // a leading 0 went to observeAudioData in the first test. They carry divide 1, 2 and 1
        // between picture parts, yet each arrives alone as 7, 8 and 9, and none of them gets into
        // the picture.
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 2, byteArrayOf(2, 7), divide = 1)
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 1, start, divide = 1, index = 0)
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 2, byteArrayOf(2, 8), divide = 2)
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 2, byteArrayOf(2, 9), divide = 1)
        glasses.send(SJUniWatch.CMD_AI_ASSISTANT, 1, byteArrayOf(3, 4), divide = 3, index = 1)
        assertEquals(listOf(7, 8, 9), voice.values().map { it.single().toInt() })
        val picture = pictures.values().single()
        assertEquals(9, picture.frameType)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), picture.frameData)
    }
}
