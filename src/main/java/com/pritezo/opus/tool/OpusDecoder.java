/*
 * Turns a stream of Opus bytes into 16-bit PCM byte arrays through a native decoder taken from the
 * shared OpusUtils instance. Input is appended to a 40 KB buffer that persists between calls and
 * is cut into fixed-size packets. Each packet goes through jniDecode and becomes sample bytes, low
 * byte first. Bytes short of a full packet wait for the next call. The native handle is created in
 * the constructor and is freed by release.
 */
package com.pritezo.opus.tool;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpusDecoder {

    private static final int DEFAULT_AUDIO_SAMPLE_RATE = 16000;
    private static final int DEFAULT_OPUS_CHANNEL = 1;
    private static final int DEFAULT_OPUS_COMPRESSION_RATIO = 8;

    private long decoderHandler;
    /**
     * Capacity of the per-packet sample array handed to the native decoder; with the defaults it
     * is 16000 × 1 × 40 / 1000 = 640 samples.
     */
    private final int sizePerFrame;
    private final ByteBuffer byteBuffer = ByteBuffer.allocate(40 * 1024);

    private final OpusUtils opusUtils = OpusUtils.getInstance();

    public OpusDecoder() {
        this(DEFAULT_AUDIO_SAMPLE_RATE, DEFAULT_OPUS_CHANNEL, DEFAULT_OPUS_COMPRESSION_RATIO);
    }

    public OpusDecoder(int audioSampleRate, int opusChannel) {
        this(audioSampleRate, opusChannel, DEFAULT_OPUS_COMPRESSION_RATIO);
    }

    public OpusDecoder(int audioSampleRate, int opusChannel, int compressionRatio) {
        // Zero or negative ratios fall back to 8, which also keeps the divisor below from becoming
        // zero.
        if (compressionRatio <= 0) {
            compressionRatio = DEFAULT_OPUS_COMPRESSION_RATIO;
        }
        decoderHandler = opusUtils.createDecoder(audioSampleRate, opusChannel);
        // Samples in a 40 ms frame, scaled by the compression ratio
        int samplesPer40Ms = (audioSampleRate *  opusChannel * 40) / 1000;
        // Ratio 16 gives 640 × 16 / 8 = 1280 and ratio 4 gives 640 / (8 / 4) = 320. Ratios below 8
        // divide by an integer quotient, so ratio 3 also gives 640 / 2 = 320.
        sizePerFrame = compressionRatio > DEFAULT_OPUS_COMPRESSION_RATIO
                ? samplesPer40Ms * compressionRatio / DEFAULT_OPUS_COMPRESSION_RATIO
                : samplesPer40Ms / (DEFAULT_OPUS_COMPRESSION_RATIO / compressionRatio);
    }

    public List<byte[]> decode(byte[] opusData) {
        return decode(opusData, 80);
    }

    /**
     * Decode opus byte[]
     *
     * @param opusData       opus data to append to the pending buffer
     * @param opusDataChunks size of each opus packet
     * @return List of pcm byte[]
     */
    public List<byte[]> decode(byte[] opusData, int opusDataChunks) {
        // Null or empty input returns null rather than an empty list, and leaves any buffered
        // bytes untouched.
        if (opusData == null || opusData.length == 0) {
            return null;
        }
        //Handling the situation of data crossing: incomplete packets stay in the buffer for the next call
        List<byte[]> listPcm = new ArrayList<>(5);
        byteBuffer.put(opusData);
        ((Buffer) byteBuffer).flip();
        int len = byteBuffer.limit();
        int readPos = 0;
        // Only whole packets are consumed: with 200 buffered bytes and 80-byte chunks, two packets
        // are decoded and 40 bytes remain.
        while (readPos + opusDataChunks <= len) {
            byte[] outOpusData = new byte[opusDataChunks];
            ((Buffer) byteBuffer).position(readPos);
            readPos += opusDataChunks;
            byteBuffer.get(outOpusData);
            byte[] out = jniDecode(outOpusData);
            // Packets that the native decoder rejects with a negative result are left out of the
            // output.
            if (out != null) {
                listPcm.add(out);
            }
        }
        // compact moves the unread tail to the front, so the next call appends after it.
        byteBuffer.compact();
        return listPcm;
    }

    public List<byte[]> decodeFileToPcm(String filePath) {
        List<byte[]> listPcm = new ArrayList<>();
        try (FileInputStream fin = new FileInputStream(filePath)) {
            byte[] bytes = new byte[4000];
            int readCount;
            while ((readCount = fin.read(bytes)) != -1) {
                System.out.write(bytes, 0, readCount);
                // A short final read is trimmed so that no stale bytes from the previous read
                // enter the buffer.
                List<byte[]> temp = decode(readCount == bytes.length ? bytes : Arrays.copyOf(bytes, readCount));
                if (temp != null) {
                    listPcm.addAll(temp);
                }
            }
            return listPcm;
        } catch (IOException ignored) {
            return null;
        }
    }

    public void release() {
        opusUtils.destroyDecoder(decoderHandler);
        decoderHandler = -1;
    }

    public byte[] jniDecode(byte[] opusData) {
        short[] raw = new short[sizePerFrame];
        // The native return value is taken as the number of samples written into raw; a negative
        // value marks a failed decode.
        int size = opusUtils.decode(decoderHandler, opusData, raw);
        if (size < 0) {
            return null;
        }
        return OpusUtils.shortArrayToByteArray(raw, 0, size);
    }
}
