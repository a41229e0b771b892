// Stand-in for the galvozo device manager's request base class (vendor SDK, not served): a command
// byte and the payload that the subclass builds. The device's answer is turned into the callback's
// result by parseResponse.
package com.galvozo.devicemanager.cmd;

public abstract class Request {
    private final byte command;

    public Request(byte command) {
        this.command = command;
    }

    public byte getCommand() {
        return command;
    }

    public abstract byte[] getPayload();

    /**
     * The result of an answer: the unsigned little-endian number held in up to four bytes (an empty
     * answer is 0), a longer answer as it came.
     */
    public Object parseResponse(byte[] payload) throws Exception {
        if (payload.length > 4) {
            return payload;
        }
        int value = 0;
        for (int i = payload.length - 1; i >= 0; i--) {
            value = (value << 8) | (payload[i] & 0xFF);
        }
        return value;
    }
}
