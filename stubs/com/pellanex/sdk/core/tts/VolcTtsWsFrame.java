package com.pellanex.sdk.core.tts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import okio.ByteString;

/**
 * Stand-in for the vendor SDK's bidirectional TTS request frame: the V1 header with the
 * "carries an event" flag (4), the event number of the JSON's "event" as 4 bytes big-endian
 * (START_SESSION 100, FINISH_SESSION 102, TASK_REQUEST 200, anything else 0), the payload size as
 * 4 bytes big-endian, and the JSON payload.
 */
public final class VolcTtsWsFrame {
    public static final byte[] EVENT_REQUEST_HEADER = {0x11, 0x14, 0x10, 0x00};

    public static int eventNumber(String event) {
        if ("START_SESSION".equals(event)) return 100;
        if ("FINISH_SESSION".equals(event)) return 102;
        if ("TASK_REQUEST".equals(event)) return 200;
        return 0;
    }

    public static ByteString encodeJsonRequest(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String event = o.has("event") ? o.get("event").getAsString() : "";
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        return ByteString.of(ByteBuffer.allocate(12 + payload.length)
                .put(EVENT_REQUEST_HEADER)
                .putInt(eventNumber(event))
                .putInt(payload.length)
                .put(payload)
                .array());
    }
}
