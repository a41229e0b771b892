package com.pritezo.aibuds.starburst

import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The record file list repairs recordings that were cut off before the program started. The
 * Application is created lazily, so the interrupted file lies in its cache before it starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StarBurstWavRecoveryTest {

    @Test
    fun theRecordFileListRepairsARecordingInterruptedBeforeTheStartAndLeavesALaterOne() {
        // Robolectric's data dir for the app; Android's cacheDir lies under it.
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.pritezo.aibuds-dataDir").toFile()
        val records = File(dataDir, "cache/recordPcm").apply { mkdirs() }
        val interrupted = File(records, "1_100.wav").apply { writeBytes(interruptedWav(1001)) }

        val dart = Dart.start()
        val later = File(records, "1_200.wav").apply { writeBytes(interruptedWav(1001)) }
        val list = JSONArray(dart.call("getAIRecordFileList").value as String)

        assertEquals(setOf(interrupted.absolutePath, later.absolutePath), (0 until list.length()).map { list.getString(it) }.toSet())
        // Trimmed to whole 16-bit samples, and the header tells the true sizes.
        assertEquals(1044L, interrupted.length())
        val header = ByteBuffer.wrap(interrupted.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(1036, header.getInt(4))
        assertEquals(1000, header.getInt(40))
        // A recording begun after the start may still be written: it stays as it is.
        assertEquals(1045L, later.length())
        assertEquals(0, ByteBuffer.wrap(later.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
    }
}

/** A 16 kHz mono 16-bit WAV cut off after [pcmBytes] bytes of PCM: its header's sizes were never written. */
internal fun interruptedWav(pcmBytes: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray()).put("fmt ".toByteArray())
    .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(0).array() + ByteArray(pcmBytes) { 7 }
