package com.pritezo.aikit.mltcloud.internal

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs on Android's org.json, whose optString turns a JSON null into the text "null". */
@RunWith(RobolectricTestRunner::class)
class MltChatResultParserTest {
    @Test
    fun aDomesticEndFrameWithANullAnswerEndsWithAnEmptyDelta() {
        val event = MltChatResultParser.parseDomestic("""{"qid":"q1","ended":1,"data":{"answer":null}}""", "q1")
        assertEquals(MltChatEvent(delta = "", ended = true), event)
    }
}
