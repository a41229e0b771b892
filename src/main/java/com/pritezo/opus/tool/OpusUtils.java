package com.pritezo.opus.tool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM and Opus encoder/decoder
 */
public class OpusUtils {

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile OpusUtils INSTANCE;

    static {
        // Runs at class initialization, so a missing native library fails the first use of
        // OpusUtils, including its static helpers.
        System.loadLibrary("opusJni");
    }

    /**
     * Passed as the id argument of encoderSetCtl; the SIGNAL and BANDWIDTH constants below are
     * values for those requests.
     */
    public static final int OPUS_SET_BITRATE_REQUEST = 4002;
    public static final int OPUS_SET_MAX_BANDWIDTH_REQUEST = 4004;
    public static final int OPUS_SET_SIGNAL_REQUEST = 4024;
    public static final int OPUS_SET_BANDWIDTH_REQUEST = 4008;

    public static final int OPUS_SIGNAL_VOICE = 3001;
    public static final int OPUS_SIGNAL_MUSIC = 3002;

    public static final int OPUS_BANDWIDTH_NARROWBAND = 1101;
    public static final int OPUS_BANDWIDTH_MEDIUMBAND = 1102;
    public static final int OPUS_BANDWIDTH_WIDEBAND = 1103;
    public static final int OPUS_BANDWIDTH_SUPERWIDEBAND = 1104;
    public static final int OPUS_BANDWIDTH_FULLBAND = 1105;

    private OpusUtils() {
    }

    public static OpusUtils getInstance() {
        if (INSTANCE == null) {
            synchronized (OpusUtils.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OpusUtils();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Create an encoder
     *
     * @param samplingRate
     * @param channels
     * @param application
     * @return long
     */
    public native long createEncoder(int samplingRate, int channels, int application);

    /**
     * Set up the encoder
     *
     * @param handler the handler return by JNI
     * @param id      request id
     * @param value   request value
     */
    public native void encoderSetCtl(long handler, int id, int value);

    /**
     * Encode pcm data into opus data
     */
    public native int encode(long handler, short[] pcmBuf, int size, byte[] opusBuf);

    /**
     * Destroy the encoder
     */
    public native void destroyEncoder(long handler);

    /**
     * Create a decoder
     */
    public native long createDecoder(int samplingRate, int channels);

    /**
     * Decode opus data to pcm data
     */
    public native int decode(long handler, byte[] opusBuf, short[] pcmBuf);

    /**
     * Destroy the decoder
     */
    public native void destroyDecoder(long handler);

    /**
     * Converting byte arrays to short arrays
     *
     * @param data
     * @return short[]
     */
    public static short[] byteArrayToShortArray(byte[] data) {
        // Reads pairs in the platform byte order; an odd trailing byte is ignored.
        short[] retVal = new short[data.length / 2];
        ByteBuffer.wrap(data)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .get(retVal);
        return retVal;
    }

    public static byte[] shortArrayToByteArray(short[] data) {
        final byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Always little-endian, low byte first: 0x1234 becomes 0x34, 0x12.
            bytes[i * 2] = (byte) (data[i] & 0xff);
            bytes[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xff);
        }
        return bytes;
    }

    public static byte[] shortArrayToByteArray(short[] data, int start, int length) {
        // Copies samples start through start + length - 1; that range must lie inside data.
        final byte[] buffer = new byte[length * 2];
        final int end = start + length;
        for (int i = start; i < end; ++i) {
            buffer[(i - start) * 2] = (byte) (data[i] & 0xff);
            buffer[(i - start) * 2 + 1] = (byte) ((data[i] >> 8) & 0xff);
        }
        return buffer;
    }
}
