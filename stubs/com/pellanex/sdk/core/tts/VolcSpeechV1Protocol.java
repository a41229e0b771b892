package com.pellanex.sdk.core.tts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import okio.ByteString;

/**
 * Stand-in for the vendor SDK's speech V1 binary frame: a 4-byte header (version 1 and header size
 * 1 word; message type 1 = full client request, no flags; JSON, no compression; reserved), the
 * payload size as 4 bytes big-endian, and the JSON payload.
 */
public final class VolcSpeechV1Protocol {
    public static final byte[] FULL_CLIENT_REQUEST_HEADER = {0x11, 0x10, 0x10, 0x00};

    public static ByteString encodeJsonFullClientRequest(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        return ByteString.of(ByteBuffer.allocate(8 + payload.length)
                .put(FULL_CLIENT_REQUEST_HEADER)
                .putInt(payload.length)
                .put(payload)
                .array());
    }
}
