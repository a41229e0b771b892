package com.pritezo.aibuds.abmate

import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Video stabilisation of a local file, as Flutter asks for it (the Ximalaya start: entry.PagesTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AbMateEisVideoTest {
    @Test
    fun eisVideoAnswersWithTheInputWhenItCannotBeStabilisedAndAsksForAMissingPath() {
        val dart = Dart.start()
        // The EIS library cannot be had here: the processor gives the untouched input back.
        val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100)) }
        val reply = dart.call("eisVideo", mapOf("inputPath" to video.path))
        assertTrue(dart.await { reply.answered })
        assertEquals(video.absolutePath, reply.value)
        assertEquals("ARG", dart.call("eisVideo").errorCode)
    }
}
