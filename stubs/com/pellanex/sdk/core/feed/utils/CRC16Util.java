package com.pellanex.sdk.core.feed.utils;

/** Stand-in for the vendor SDK's CRC-16 (CCITT: polynomial 0x1021, start 0xFFFF). */
public final class CRC16Util {
    public static int calculate(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return crc & 0xFFFF;
    }

    public static byte[] toLittleEndianBytes(int crc) {
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }
}
