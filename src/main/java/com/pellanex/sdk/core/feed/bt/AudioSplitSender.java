/*
 * Prepares audio for a BLE peer and sends it in numbered chunks. requestAudioData is the entry
 * point: it marks a content id as in progress in processingContentIds and queues a SplitRequest in
 * pendingRequests. It then either waits behind a preparation already running, reads a cached opus
 * file, or downloads a pcm file and encodes it to opus. prepareAudioData slices the file bytes
 * into the shared splits list, and processQueuedRequests then drains the queue through
 * sendAudioPacket, which frames each chunk and passes it to BleMsgManager as message type 0x4B.
 * Static helpers build start-response and stop-request packets for the same message type, and
 * every length, count and index in them is a 4-byte little-endian int.
 */
package com.pellanex.sdk.core.feed.bt;

import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负责将音频数据分片并发送
 * 支持离线缓存模式
 */
public class AudioSplitSender {
    /**
     * First byte of every audio chunk packet built by buildAudioPacket.
     */
    private static final byte HEADER          = 0x41;
    /**
     * Bytes taken off the MTU before the chunk size is rounded down to a multiple of 80.
     */
    private static final int  MTU_SAFE_OFFSET = 40;
    private static final String TAG = "AudioSplitSender";

    /**
     * Holds the chunks of the most recently prepared opus file only; prepareAudioData clears and
     * refills it, and sendAudioPacket indexes into it.
     */
    private List<byte[]> splits = new ArrayList<>();
    /**
     * Read once in the constructor from BleMsgManager and used only by calculateSplitSize.
     */
    private int currentMtu;
    /**
     * Per content id, the requests in arrival order that wait until that id's opus file has been
     * split.
     */
    private final ConcurrentHashMap<String, LinkedList<SplitRequest>> pendingRequests
            = new ConcurrentHashMap<>();
    /**
     * Used as a set of content ids being prepared (the value is always true), and also as the lock
     * that guards both maps together.
     */
    private final ConcurrentHashMap<String, Boolean> processingContentIds
            = new ConcurrentHashMap<>();

    private static volatile AudioSplitSender instance;

    // 单例模式
    public static AudioSplitSender getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // threads that skip the synchronized block.
        if (instance == null) {
            synchronized (AudioSplitSender.class) {
                if (instance == null) {
                    instance = new AudioSplitSender();
                }
            }
        }
        return instance;
    }

    /**
     * Runs inside requestAudioData's synchronized block, so the file is read, split and sent
     * before the caller returns; the in-progress mark is cleared even when preparation fails.
     */
    private void processExistingFile(String contentId) {
        TaggedLogger.logTagged("Processing existing file for contentId: ", contentId, TAG);
        String opusPath = getOpusFilePath(contentId);
        if (prepareAudioData(new File(opusPath))) {
            processQueuedRequests(contentId);
        }
        // 完成处理
        synchronized (processingContentIds) {
            processingContentIds.remove(contentId);
        }
    }

    /**
     * 处理队列中的请求
     */
    private void processQueuedRequests(String contentId) {
        List<SplitRequest> requests;
        // 获取并移除对应contentId的请求列表
        synchronized (pendingRequests) {
            // Removing the list, rather than reading it, means a request arriving after this point
            // starts a new list instead of being sent twice.
            requests = pendingRequests.remove(contentId);
        }

        if (requests != null) {
            SobLog.d(TAG, "Processing " + requests.size() + " queued requests for " + contentId);
            // Requests are sent in the order they were queued, each against the splits that are
            // current at that moment.
            for (SplitRequest req : requests) {
                // 立即发送请求
                LogFormatter.logFormatted(new StringBuilder("Sending audio packet for contentId: ").append(contentId).append(", splitIndex: "), req.splitIndex, TAG);
                sendAudioPacket(req.fileType, req.tagId, contentId, req.splitIndex);
            }
        }
    }

    private AudioSplitSender() {
        currentMtu = BleMsgManager.getInstance().getMsgMtu();
    }

    /**
     * Appends to splits without clearing it, so callers clear first; for example, 1000 bytes with
     * a split size of 160 gives six 160-byte chunks and a final 40-byte chunk, and empty data adds
     * none.
     */
    private void splitAudioData(byte[] audioData) {
        int maxSplitSize = calculateSplitSize();
        LogHelper.logWithIndex("Calculated split size: ", maxSplitSize, TAG);

        int offset = 0;
        while (offset < audioData.length) {
            int end = Math.min(offset + maxSplitSize, audioData.length);
            byte[] split = Arrays.copyOfRange(audioData, offset, end);
            splits.add(split);
            offset = end;
        }
    }

    /**
     * For example, an MTU of 247 gives 207, then 207 / 80 = 2, so chunks are 160 bytes; an MTU of
     * 100 gives 60, raised to 80. The result is always a multiple of 80 and at least 80.
     */
    private int calculateSplitSize() {
        int availableDataSize = currentMtu - MTU_SAFE_OFFSET;
        int safeSize = Math.max(availableDataSize, 80);
        return (safeSize / 80) * 80;
    }

    /**
     * 检查本地是否存在缓存文件
     *
     * @return true=文件存在, false=文件不存在
     */
    private boolean checkLocalFile(String contentId) {
        // Only the opus file counts as cached; a downloaded pcm without its opus leads to a new
        // download.
        String opusPath = getOpusFilePath(contentId);
        return new File(opusPath).exists();
    }


    /**
     * 异步下载流程（单次请求模式）
     */
    private void startDownloadAndConvert(String contentId, byte fileType, String tagId, int index) {
        SobLog.d(TAG, "Starting download for contentId: "+ contentId);

        // 1. 获取下载URL
        String audioUrl = FeedManager.getInstance().getAudioUrl(fileType, contentId);

        // Without a URL nothing will ever prepare this id, so the mark and queue are dropped and a
        // later request for the id starts over.
        if(audioUrl == null) {
            TaggedLogger.logTagged("No URL mapping for contentId: ", contentId, TAG);
            // 释放处理标记，避免后续请求永久排队
            processingContentIds.remove(contentId);
            pendingRequests.remove(contentId);
            return;
        }
        SobLog.d(TAG, "URL mapping for contentId: "+ contentId + " is "+ audioUrl);
        // 2. 发起单次下载请求
        String pcmFileName = contentId + ".pcm";
        OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(),null).downloadUrgent(audioUrl, pcmFileName, new OkHttpDownloader.DownloadListener() {

            @Override
            public void onSuccess(String fetchUrl, File file) {
                String opusPath = getOpusFilePath(contentId);
                File opusFile = new File(opusPath);
                // Encodes only when no opus file exists yet; the encoder writes to the same path
                // that prepareAudioData then reads.
                if (!opusFile.exists()) {
                    StarBurstSdk.getInstance().getOpusEncoder()
                            .encodeFile(contentId, file.getAbsolutePath(), opusPath);
                }
                // 准备音频数据
                synchronized (processingContentIds) {
                    if (prepareAudioData(opusFile)) {
                        processQueuedRequests(contentId);
                    }
                    // 完成处理
                    processingContentIds.remove(contentId);
                }
            }

            @Override
            public void onFailure(String fetchUrl, File file, Throwable e) {
                DebugLogger.logBuilder(new StringBuilder("Download failed: "), contentId, TAG);
                // A failed download drops the mark, any queued requests and any partial opus file,
                // so the next request downloads again.
                cleanupAfterFailure(contentId);
            }

            @Override public void onStart(String url, File file) {}
            @Override public void onProgress(String url, long done, long total) {}
            @Override public void onCancel(String url, File file) {}
        });
    }
    private void cleanupAfterFailure(String contentId) {
        // 同时处理两个列表
        synchronized (processingContentIds) {
            processingContentIds.remove(contentId);
            pendingRequests.remove(contentId); // 清理等待的请求
        }
        // Deleting the opus file keeps checkLocalFile from treating a failed download as cached.
        new File(getOpusFilePath(contentId)).delete();
    }

    private String getOpusFilePath(String contentId) {
        OkHttpDownloader dl = OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(),null);
        // Builds the cache path from the caller's id with no escaping; requestAudioData checks it
        // with isWithinBaseDir before any file access.
        return dl.getBaseDir() + "/" + contentId + ".opus";
    }

    private boolean isWithinBaseDir(String contentId) {
        OkHttpDownloader dl = OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(),null);
        try {
            // Canonical paths resolve ".." segments and links, so an id such as "../x" resolves
            // outside the base directory and is rejected.
            File base = new File(dl.getBaseDir() + "/").getCanonicalFile();
            File opus = new File(getOpusFilePath(contentId)).getCanonicalFile();
            File pcm = new File(dl.getBaseDir() + "/" + contentId + ".pcm").getCanonicalFile();
            // Both the opus and pcm paths must lie strictly inside the base directory; an id that
            // resolves to the directory itself is refused too.
            return opus.toPath().startsWith(base.toPath()) && !opus.equals(base)
                    && pcm.toPath().startsWith(base.toPath()) && !pcm.equals(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the base directory.
            return false;
        }
    }

    /**
     * Returns false for a missing or unreadable file; the read happens before splits.clear(), so a
     * read error leaves the previous chunks in place.
     */
    public boolean prepareAudioData(File opusFile) {
        if (!opusFile.exists()) {
            Log.e(TAG, "Opus file not found: " + opusFile.getAbsolutePath());
            return false;
        }

        try {
            byte[] audioData = readFileToBytes(opusFile);
            splits.clear();
            splitAudioData(audioData);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read opus file", e);
            return false;
        }
    }

    private byte[] readFileToBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Returns false only for an empty id or one whose cache paths escape the base directory; every
     * accepted request returns true, whether it was queued, sent at once, or waiting on a
     * download.
     */
    public synchronized boolean requestAudioData(byte fileType, String tagId, String contentId, int splitIndex) {
        SobLog.d(TAG, "Requesting audio data for contentId: "+ contentId + ", splitIndex: "+ splitIndex);
        // 1. 验证参数
        if (TextUtils.isEmpty(contentId)) {
            SobLog.d(TAG, "Content ID is empty");
            return false;
        }
        if (!isWithinBaseDir(contentId)) {
            SobLog.d(TAG, "Invalid content ID: " + contentId);
            return false;
        }

        synchronized (processingContentIds) {
            // 2. 检查是否正在处理（已下载中）
            if (processingContentIds.containsKey(contentId)) {
                // 加入等待队列
                SplitRequest request = new SplitRequest(fileType, tagId, splitIndex);
                pendingRequests.computeIfAbsent(contentId,
                                key -> new LinkedList<SplitRequest>())
                        .add(request);

                SobLog.d(TAG, "Queued request for contentId: "+ contentId);
                return true;
            }

            // 3. 检查本地文件
            boolean fileExists = checkLocalFile(contentId);

            // 4. 处理文件状态
            if (!fileExists) {
                // 文件不存在 - 启动下载
                SobLog.d(TAG, "File not found for contentId: "+ contentId + ", splitIndex: "+ splitIndex);
                // The mark and the queued request are set before the download starts so that its
                // callback finds them.
                processingContentIds.put(contentId, true);
                pendingRequests.computeIfAbsent(contentId,
                                key -> new LinkedList<SplitRequest>())
                        .add(new SplitRequest(fileType, tagId, splitIndex));
                startDownloadAndConvert(contentId, fileType, tagId, splitIndex);
            } else {
                // 文件存在 - 直接处理
                SobLog.d(TAG, "File exists for contentId: "+ contentId + ", splitIndex: "+ splitIndex);
                // The request is queued first even on this path, so that processQueuedRequests
                // sends it through the same code as the queued ones.
                processingContentIds.put(contentId, true);

                // 添加到等待队列
                SplitRequest request = new SplitRequest(fileType, tagId, splitIndex);
                pendingRequests.computeIfAbsent(contentId,
                                key -> new LinkedList<SplitRequest>())
                        .add(request);

                // 立即处理
                processExistingFile(contentId);
            }

            return true;
        }
    }
    /**
     * 内部请求对象，用于队列管理
     */
    public static class SplitRequest {
        final byte fileType;
        final String tagId;
        final int splitIndex;

        public SplitRequest(byte fileType, String tagId, int splitIndex) {
            this.fileType = fileType;
            this.tagId = tagId;
            this.splitIndex = splitIndex;
        }
    }
    /**
     * Layout: 0x45, fileType, tagId length, tagId bytes, contentId length, contentId bytes. For
     * example, tag "ab" and content "c" give 45, fileType, 02 00 00 00, 61 62, 01 00 00 00, 63.
     */
    public static byte[] buildA2dpStartRspPacket(byte fileType, String tagId, String contentId) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x45);
        packet.write(fileType);

        byte[] idBytes = tagId.getBytes(StandardCharsets.UTF_8);
        try {
            packet.write(intToBytesLittleEndian(idBytes.length));
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: "+ e.getMessage());
        }
        try {
            packet.write(idBytes);
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: "+ e.getMessage());
        }

        byte[] contentIdBytes = contentId.getBytes(StandardCharsets.UTF_8);
        try {
            packet.write(intToBytesLittleEndian(contentIdBytes.length));
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: "+ e.getMessage());
        }
        try {
            packet.write(contentIdBytes);
        } catch (IOException e) {
            SobLog.d(TAG, "buildA2dpStartRspPacket failed: "+ e.getMessage());
        }

        return packet.toByteArray();
    }

    /**
     * Fixed three-byte packet: 0x46, fileType, then the track task state.
     */
    public static byte[] buildA2dpStopReqPacket(byte fileType, byte trackTaskState) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x46);
        packet.write(fileType);
        packet.write(trackTaskState);
        return packet.toByteArray();
    }

    /**
     * Layout: 0x41, fileType, tag length and bytes, content length and bytes, total chunk count,
     * chunk index, chunk length and chunk bytes, with each int taking 4 bytes; framing adds 22
     * bytes plus both id lengths to each chunk.
     */
    private byte[] buildAudioPacket(byte fileType, String tagId, String contentId, int totalSplits,
                                    int index, byte[] splitData) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            packet.write(HEADER);
            packet.write(fileType);

            byte[] idBytes = tagId.getBytes(StandardCharsets.UTF_8);
            packet.write(intToBytesLittleEndian(idBytes.length));
            SobLog.d(TAG, "idBytes.length = "+ idBytes.length);
            packet.write(idBytes);
            SobLog.d(TAG, "tag id = "+ tagId);

            byte[] contentIdBytes = contentId.getBytes(StandardCharsets.UTF_8);
            packet.write(intToBytesLittleEndian(contentIdBytes.length));
            SobLog.d(TAG, "contentIdBytes.length = "+ contentIdBytes.length);
            packet.write(contentIdBytes);
            SobLog.d(TAG, "contentId = "+ contentId);

            packet.write(intToBytesLittleEndian(totalSplits));
            SobLog.d(TAG, "totalSplits = "+ totalSplits);

            packet.write(intToBytesLittleEndian(index));
            SobLog.d(TAG, "splitIndex = "+ index);

            packet.write(intToBytesLittleEndian(splitData.length));
            SobLog.d(TAG, "splitData = "+ splitData);

            packet.write(splitData);
        } catch (IOException e) {
            // A write error is logged and whatever was written so far is still returned.
            Log.e(TAG, "Packet build failed", e);
        }
        return packet.toByteArray();
    }

    public static void sendA2dpStartRsp(byte fileType, String tagId, String contentId) {
        byte[] data = buildA2dpStartRspPacket(fileType, tagId, contentId);
        // Sent through the same unencrypted message type as the audio chunks.
        BleMsgManager.getInstance()
                .sendRequestMsgNoEncryption((byte)0x4B, data);
    }

    public static void sendA2dpStopReq(byte fileType, byte trackTaskState) {
        byte[] data = buildA2dpStopReqPacket(fileType, trackTaskState);
        BleMsgManager.getInstance()
                .sendRequestMsgNoEncryption((byte)0x4B, data);
    }

    private void sendAudioPacket(byte fileType, String tagId, String contentId, int splitIndex) {
        // The index is checked against the chunks of the last prepared file; an out-of-range index
        // is logged and no packet is sent.
        if (splitIndex < 0 || splitIndex >= splits.size()) {
            Log.e(TAG, "Invalid splitIndex: " + splitIndex);
            return;
        }
        byte[] data = buildAudioPacket(fileType, tagId, contentId, splits.size(), splitIndex, splits.get(splitIndex));
        BleMsgManager.getInstance()
                .sendRequestMsgNoEncryption((byte)0x4B, data);
    }

    /**
     * Low byte first; for example, 300 (0x12C) becomes 2C 01 00 00, and negative values keep their
     * two's-complement bytes.
     */
    private static byte[] intToBytesLittleEndian(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }
}
