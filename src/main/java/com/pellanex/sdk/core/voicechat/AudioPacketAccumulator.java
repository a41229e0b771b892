package com.pellanex.sdk.core.voicechat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 语音上行分包缓存工具类。
 *
 * <p>
 * 这个类专门负责把设备侧零散上传过来的 PCM 数据拼成固定大小的数据块，避免每个 BLE 小包都直接发往网络。
 *
 * <p>
 * 默认按 {@code PACKET_DURATION_MS} 换算出的固定字节数来切包。
 *
 * <p>
 * 如果 {@code codec=opus}，就会按 {@code outputPackageSize * 2 / inputPackageSize} 得到的比例
 * 把固定包大小缩小到同样量级。
 */
public final class AudioPacketAccumulator {

    /**
     * 0.24 秒 16k PCM 的标准固定带：
     * 16000 Hz * 2 bytes * 0.24s = 7680 bytes。
     */
    private static final int BYTES_PER_PCM_SAMPLE = 2;
    private static final int SAMPLE_RATE = 16000;
    private static final int PACKET_DURATION_MS = 240;
    private static final int PCM_PACKET_BYTES = SAMPLE_RATE * BYTES_PER_PCM_SAMPLE * PACKET_DURATION_MS / 1000;
    private static final int DEFAULT_PCM_TO_OPUS_RATE = 16;
    private static final int MAX_PACKET_BYTES = 1024 * 1024;

    /**
     * 累积器当前持有的临时缓冲区。
     *
     * <p>
     * 它不是发送缓冲区本身，而是“尚未满足固定发送带的残留 PCM 数据”。
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * 当前这条启动链路真正要发出去的 PCM 固定包大小。
     *
     * <p>
     * 当前只有一条简单实现链：
     * 1. 维持固定时间带换算出的固定发送字节数
     * 2. 如果本次走的是 Opus，就按块数量把这个常量缩小
     */
    private int packetSize = PCM_PACKET_BYTES;

    private int calculatePacketSize(String codec, int inputPackageSize, int outputPackageSize) {
        if ("opus".equals(codec)) {
            int pcmToOpusRate = inputPackageSize == 0
                    ? DEFAULT_PCM_TO_OPUS_RATE
                    : outputPackageSize * 2 / inputPackageSize;
            if (pcmToOpusRate <= 0) {
                pcmToOpusRate = DEFAULT_PCM_TO_OPUS_RATE;
            }
            int proportionalCapturePackageSize = PCM_PACKET_BYTES / pcmToOpusRate;
            if (proportionalCapturePackageSize > 0 && proportionalCapturePackageSize <= MAX_PACKET_BYTES) {
                return proportionalCapturePackageSize;
            }
        }
        return PCM_PACKET_BYTES;
    }

    /**
     * 向累积器追加一段新的音频数据。
     *
     * <p>
     * 只要当前缓冲区大小达到了需要发送的固定包大小，就把完整的一块数据交给消费者；否则继续等待后续数据补齐。
     *
     * @param data 本次新收到的 PCM 数据
     * @param consumer 当数据攒满固定包大小后的消费回调
     */
    public synchronized void append(byte[] data, PacketConsumer consumer) {
        // 没有新数据或没有消费者时，这次调用没有意义，直接跳过。
        if (data == null || data.length == 0 || consumer == null) {
            return;
        }
        // 新数据先追加到缓冲区末尾。
        buffer.write(data, 0, data.length);
        // 每攒够一个固定包大小就发送一块，不足一包的余数留在缓冲区。
        while (buffer.size() >= packetSize) {
            byte[] all = buffer.toByteArray();
            consumer.accept(Arrays.copyOf(all, packetSize));
            // 当前这一包已经发走，缓存只留下余数，继续攒下一包。
            buffer.reset();
            buffer.write(all, packetSize, all.length - packetSize);
        }
    }

    /**
     * 按本次会话真实选择的 codec 和分包大小，重新配置固定发送带。
     *
     * <p>
     * 如果 {@code codec=opus}，固定发送带会按
     * {@code PCM_PACKET_BYTES / (outputPackageSize * 2 / inputPackageSize)}
     * 换算（比例无效时按默认比例 16）；非 Opus 或结果越界时，仍沿用原来的固定 240ms 发送带。
     */
    public synchronized void configure(String codec, int inputPackageSize, int outputPackageSize) {
        packetSize = calculatePacketSize(codec, inputPackageSize, outputPackageSize);
        // 更换发送带后，旧缓存中的字节数可能已经对应不上新的固定包切片边界，因此需要立即清空。
        buffer.reset();
    }

    /**
     * 把残留缓存按“尾包”形式flush出去。
     *
     * <p>
     * 少于固定带的尾音不会再攒满一包，因此在这里直接输出。
     *
     * @param consumer 尾包消费回调
     */
    public synchronized void flush(PacketConsumer consumer) {
        if (buffer.size() == 0 || consumer == null) {
            return;
        }
        // 尾包允许小于标准固定带，直接整包交给上层发送。
        consumer.accept(buffer.toByteArray());
        // 输出完成后立即清空缓存，避免尾音被重复发送。
        buffer.reset();
    }

    /**
     * 返回当前会话实际使用的 PCM 发送固定包大小。
     */
    public synchronized int getPacketSize() {
        return packetSize;
    }

    /**
     * 清空当前累积器里尚未消费的数据。
     */
    public synchronized void reset() {
        buffer.reset();
    }

    /**
     * 固定包发送消费回调。
     */
    public interface PacketConsumer {
        /**
         * 消费一包拆好边界的完整音频数据。
         *
         * @param chunk 当前已经拼好的完整音频块
         */
        void accept(byte[] chunk);
    }
}
