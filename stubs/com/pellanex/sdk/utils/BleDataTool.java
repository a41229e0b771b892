package com.pellanex.sdk.utils;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleFileInfo;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;
import com.pellanex.sdk.core.feed.utils.CRC16Util;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for the vendor SDK's Bluetooth frame codec. A frame is a 6-byte header (0xA5, flags:
 * bit 0 encrypted, bit 1 split; the message id as 2 bytes little-endian; 2 reserved zero bytes),
 * then for a whole message the command byte and the data; for a split message the last frame
 * index and this frame's index, one byte each, then on frame 0 the command byte, then the data.
 */
public final class BleDataTool {
    public static final int HEADER_SIZE = 6;
    private static final int MAGIC = 0xA5;

    /** The header as hex text, for the caller to append the rest of the frame to. */
    public static StringBuffer getMsgHeader(int msgId, boolean encrypted, boolean split) {
        int flags = (encrypted ? 1 : 0) | (split ? 2 : 0);
        byte[] h = {(byte) MAGIC, (byte) flags, (byte) msgId, (byte) (msgId >> 8), 0, 0};
        return new StringBuffer(ByteTools.byteArrToHex(h));
    }

    /** The frame parsed, or null when it is too short or does not start like a frame. */
    public static BleData byte2BleData(byte[] frame) {
        if (frame == null || frame.length < HEADER_SIZE + 1 || (frame[0] & 0xFF) != MAGIC) {
            return null;
        }
        boolean encrypted = (frame[1] & 1) != 0;
        boolean split = (frame[1] & 2) != 0;
        int msgId = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
        int at = HEADER_SIZE;
        int total = 0;
        int seq = 0;
        if (split) {
            if (frame.length < HEADER_SIZE + 2) return null;
            total = frame[at++] & 0xFF;
            seq = frame[at++] & 0xFF;
        }
        int cmd = -1;
        if (!split || seq == 0) {
            if (at >= frame.length) return null;
            cmd = frame[at++] & 0xFF;
        }
        byte[] datas = new byte[frame.length - at];
        System.arraycopy(frame, at, datas, 0, datas.length);
        BleHeader header = new BleHeader(msgId, encrypted, split ? 1 : 0, total, seq);
        return new BleData(header, new BlePayload(cmd, datas), frame.length);
    }

    /** CRC-16 of the data, 2 bytes little-endian. */
    public static byte[] getCRC16B(byte[] data) {
        return CRC16Util.toLittleEndianBytes(CRC16Util.calculate(data));
    }

    /** The same CRC as hex text. */
    public static String getCRC16(byte[] data) {
        return ByteTools.byteArrToHex(getCRC16B(data));
    }

    /**
     * Ack data: the acked command, a 16-bit word little-endian (its two top bits the group, the
     * other 14 the sequence), then flag bytes, each holding frames i*8..i*8+7 from the lowest bit.
     */
    public static BleFileDataAck byteToDataAck(byte[] data) {
        int cmd = data[0] & 0xFF;
        String word = "0000000000000000";
        if (data.length >= 3) {
            word = ByteTools.byteToBit(data[2]) + ByteTools.byteToBit(data[1]);
        }
        ArrayList<String> flags = new ArrayList<>();
        for (int i = 3; i < data.length; i++) {
            flags.add(new StringBuilder(ByteTools.byteToBit(data[i])).reverse().toString());
        }
        return new BleFileDataAck(cmd, word.substring(0, 2), word.substring(2), flags);
    }

    /** Device info data: type 0, MTU (2 bytes), storage (4 bytes), memory (4 bytes), all little-endian. */
    public static BleDeviceInfo getDeviceInfoByBytes(byte[] data) {
        BleDeviceInfo info = new BleDeviceInfo();
        info.setDeviceInfoBleDeviceMtu(le(data, 1, 2));
        info.setDeviceStoryage(le(data, 3, 4));
        info.setDeviceMemory(le(data, 7, 4));
        return info;
    }

    /** HTTP tunnel data: the type byte, then the request as JSON {method, url, headers, body}. */
    public static HttpRequestBean analysisHttp(byte[] data) {
        HttpRequestBean bean = new HttpRequestBean();
        try {
            JSONObject o = new JSONObject(new String(data, 1, data.length - 1, StandardCharsets.UTF_8));
            bean.setMethod(o.optString("method", "GET"));
            bean.setUrl(o.optString("url"));
            bean.setBody(o.has("body") ? o.optString("body") : null);
            JSONObject h = o.optJSONObject("headers");
            if (h != null) {
                for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                    String k = it.next();
                    bean.getHeaders().put(k, h.optString(k));
                }
            }
        } catch (Exception e) {
            SobLog.e("BleDataTool", "analysisHttp: " + e.getMessage());
        }
        return bean;
    }

    /** The file at path, its type from its suffix; null when it can't be read. */
    public static BleFileInfo analysisFile2(String path) {
        File f = new File(path);
        try {
            byte[] contents = Files.readAllBytes(f.toPath());
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String suffix = dot < 0 ? "" : name.substring(dot).toLowerCase();
            int type = 0;
            for (int i = 1; i < BleFileInfo.SUFFIXES.length; i++) {
                if (BleFileInfo.SUFFIXES[i].equals(suffix)) type = i;
            }
            String base = type == 0 || dot < 0 ? name : name.substring(0, dot);
            return new BleFileInfo(base, type, contents.length, CRC16Util.calculate(contents), contents);
        } catch (IOException e) {
            return null;
        }
    }

    /** File config as hex: type (1 byte), size (4), CRC (2), name length (1) and name, little-endian. */
    public static String getFileConfigData(int fileType, int fileSize, int crc, String fileName) {
        byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
        return ByteTools.byteArrToHex(ByteTools.concatAll(
                ByteTools.little_intToByte(fileType, 1),
                ByteTools.little_intToByte(fileSize, 4),
                ByteTools.little_intToByte(crc, 2),
                ByteTools.little_intToByte(name.length, 1),
                name));
    }

    /** File config data as sent by the device: the type byte 0, then the layout of getFileConfigData. */
    public static BleFileInfo analysisFileInBleData(byte[] data) {
        int type = data[1] & 0xFF;
        int size = le(data, 2, 4);
        int crc = le(data, 6, 2);
        int nameLen = data[8] & 0xFF;
        String name = new String(data, 9, nameLen, StandardCharsets.UTF_8);
        return new BleFileInfo(name, type, size, crc, null);
    }

    public static void saveFile(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            SobLog.e("BleDataTool", "saveFile: " + e.getMessage());
        }
    }

    private static int le(byte[] data, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (at + i < data.length ? data[at + i] & 0xFF : 0);
        }
        return v;
    }
}
