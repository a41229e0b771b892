/*
 * Writes a header sized from the PCM file's length, then copies the file; the short form assumes
 * 16000 Hz mono, so one second is 32000 data bytes and a RIFF size of 32036.
 */
package com.pellanex.sdk.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the vendor SDK's PCM to WAV writer: 16-bit PCM with a 44-byte RIFF header. */
public class PcmToWavUtil {
    public void pcmToWav(String inPath, String outPath) {
        pcmToWav(inPath, outPath, 16000, 1);
    }

    public void pcmToWav(String inPath, String outPath, int sampleRate, int channels) {
        try (FileInputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
            long dataLen = in.getChannel().size();
            out.write(header(dataLen, sampleRate, channels));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            SobLog.e("PcmToWavUtil", "pcmToWav: " + e.getMessage());
        }
    }

    private static byte[] header(long dataLen, int rate, int channels) {
        long byteRate = (long) rate * channels * 2;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, dataLen + 36, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, channels, 2);
        le(h, 24, rate, 4);
        le(h, 28, byteRate, 4);
        le(h, 32, channels * 2, 2);
        le(h, 34, 16, 2);
        put(h, 36, "data");
        le(h, 40, dataLen, 4);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void le(byte[] h, int at, long v, int n) {
        for (int i = 0; i < n; i++) h[at + i] = (byte) (v >> (8 * i));
    }
}
