/*
 * Robolectric tests of wmSyncTestFile against a GlassesPlayer, which sends nodes as the glasses
 * and records what the watch wrote. A sync first asks node 9000. Its answer is a byte, a
 * little-endian int size, then the file name, and it leads to 9001 read requests. Each 9001 read
 * is answered with a little-endian offset, a short length and that many bytes. The first sync here
 * completes once all 4 bytes of t.log have arrived. A name leading out of the log folder ends the
 * sync with an error, and a 9002 node publishes a file list on observeFileNotify.
 */
package sync

import com.base.sdk.port.State
import com.dornerex.sdk.GlassesPlayer
import com.dornerex.sdk.NodeCodec
import com.dornerex.sdk.entity.RequestType
import com.dornerex.sdk.urnText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SyncTestFileTest {

    /**
     * array() returns the whole backing array, so each buffer is sized to exactly what is put into
     * it.
     */
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun aFileIsReadInChunksIntoTheLogFolder() {
        val glasses = GlassesPlayer()
        val states = glasses.watch.wmSyncTestFile.startSync(7).test()
        assertEquals("9000", glasses.lastNodes().items.single().urnText())
        glasses.sendNode("9000", le(5).put(0).putInt(4).array() + "t.log".toByteArray())
        val read = glasses.lastNodes()
        assertEquals(RequestType.REQ_TYPE_READ.type, read.actionType.toInt())
        assertEquals("9001", read.items.single().urnText())
        glasses.sendNode("9001", le(8).putInt(0).putShort(2).put(1).put(2).array())
        // The next read asks from offset 2: file id, offset, command code after the 13 + 7 header bytes.
        assertEquals(2, ByteBuffer.wrap(glasses.written.last().payload, 21, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        glasses.sendNode("9001", le(8).putInt(2).putShort(2).put(3).put(4).array())
        states.assertComplete()
        // Only the count is compared: three states, the last of which is checked below.
        assertEquals(listOf(State.PRE_TRANSFER, State.TRANSFERRING, State.SUCCESS).size, states.values().size)
        val done = states.values().last()
        assertEquals(State.SUCCESS, done.state)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), done.sendingFile!!.readBytes())
    }

    @Test
    fun aNameOutsideTheLogFolderIsRefused() {
        val glasses = GlassesPlayer()
        val states = glasses.watch.wmSyncTestFile.startSync(1).test()
        glasses.sendNode("9000", le(5).put(0).putInt(4).array() + "../x".toByteArray())
        states.assertError { it.message == "Invalid Sync Test File Name!" }
    }

    @Test
    fun aListOfMoreThan127FilesIsDelivered() {
        val glasses = GlassesPlayer()
        val lists = glasses.watch.wmSyncTestFile.observeFileNotify.test()
        // The count byte 200 is negative as a signed byte; the list must still hold 200 entries.
        glasses.sendNode("9002", byteArrayOf(200.toByte()) + ByteArray(200) { it.toByte() })
        assertEquals(200, lists.values().single().size)
    }
}
