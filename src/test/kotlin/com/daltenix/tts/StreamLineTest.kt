/*
 * Checks how parseStreamLine turns one line of a streamed chat reply into a StreamResult. A line
 * becomes a Payload of chat-chunk JSON tagged with the qid, Done for the end marker, Cancelled for
 * a line to skip, or Failure with a message. The "data: " prefix is optional, as the unprefixed
 * cases show.
 */
package com.daltenix.tts

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How one line of a streamed chat reply is classified. */
class StreamLineTest {
    @Test
    fun responsesApiEventsBecomeChatChunksAndOtherLinesAreSkippedOrFailed() {
        // A delta event of type response.output_text.delta is rewritten into a chat chunk with the
        // given qid and the delta text as content.
        val delta = parseStreamLine("data: {\"type\":\"response.output_text.delta\",\"item_id\":\"i1\",\"delta\":\"Hi\"}", "q")
        val chunk = JSONObject((delta as StreamResult.Payload).json)
        assertEquals("q", chunk.getString("qid"))
        assertEquals("Hi", chunk.getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"))

        assertEquals(StreamResult.Done, parseStreamLine("data: [DONE]", "q"))
        assertEquals(StreamResult.Cancelled, parseStreamLine("event: message", "q"))
        // An empty choices array is skipped, but a choice with neither delta nor message is a
        // format failure.
        assertEquals(StreamResult.Cancelled, parseStreamLine("{\"choices\":[]}", "q"))
        assertEquals(StreamResult.Failure("response.failed"), parseStreamLine("{\"type\":\"response.failed\"}", "q"))
        assertEquals(StreamResult.Failure("response choices format error"), parseStreamLine("{\"choices\":[{\"index\":0}]}", "q"))
        // Broken JSON after the prefix yields a parse Failure, not a thrown exception.
        assertEquals(StreamResult.Failure("response json parse error"), parseStreamLine("data: {oops", "q"))
    }

    @Test
    fun aMessageChoiceIsReadAsADelta() {
        // A whole message choice is rewritten so its content sits under delta and the message key
        // is removed.
        val line = parseStreamLine("{\"choices\":[{\"index\":0,\"message\":{\"content\":\"whole\"},\"finish_reason\":\"stop\"}]}", "q")
        val choice = JSONObject((line as StreamResult.Payload).json).getJSONArray("choices").getJSONObject(0)
        assertEquals("whole", choice.getJSONObject("delta").getString("content"))
        assertTrue(!choice.has("message"))
    }
}
