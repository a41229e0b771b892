/*
 * Builds outgoing byte packets and parses incoming payloads for a Bluetooth LE command channel.
 * ParseCmdBtEcase reads the payload's dataType and takes one of three paths. It parses audio
 * headers here and hands them to FeedManager, answers an RTC read with a packet from
 * buildRtcPacket, or passes the config bytes or the whole BleData to another manager chosen by
 * dataType range. The header parsers read multi-byte integers as little-endian, skip byte 0, and
 * mostly turn short or malformed input into a logged null. No state is held, since every member is
 * static.
 */
package com.pellanex.sdk.core.feed.bt;

import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

public class FeedBleDataUtils {
    private static final String TAG = "devFeedBleDataUtils";
    /**
     * Year bytes on the wire are offsets from this base, so one byte covers BASE_YEAR through
     * BASE_YEAR plus 255; buildRtcPacket subtracts it and parseTimestamp adds it back.
     */
    private static final int BASE_YEAR = 2000;

    /**
     * 远程下载完成协议包格式:
     * <协议头>(1字节)- <下载时长，单位s>(1字节)- <预留>(1字节)
     */
    public static byte[] buildDownDonePacket(int downTime) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // 协议头（1字节）
        packet.write(40);
        // Only the low 8 bits are kept, so durations above 255 wrap; for example 300 is sent as
        // 44.
        packet.write((byte) downTime);//下载时长，单位s
        // 预留区 (1字节)
        packet.write(0x00);

        return packet.toByteArray();
    }

    /**
     * 远程更新结果反馈协议包格式:
     * <协议头>(1字节)- <文件类型>(1字节)- <更新结果>(1字节)
     */
    public static byte[] buildFileUpdateRspPacket(int fileType, int updateResult) {
        // Three bytes in all: header 33, then the low 8 bits of fileType and of updateResult, so
        // values above 255 wrap.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();

        // 协议头（1字节）
        packet.write(33);

        packet.write((byte) fileType);
        packet.write((byte) updateResult);

        return packet.toByteArray();
    }
    /**
     * 构建RTC时间配置协议包
     * 描述：给设备配置最新的RTC时间
     * 通信协议包格式:
     * <指令类型>(1字节)- <YEAR>(1字节)- <MONTH>(1字节)- <DAY>(1字节)- <HOUR>(1字节)- <MINUTE>(1字节)- <SECOND>(1字节)
     */
    public static byte[] buildRtcPacket() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(17);        //指令类型
        // Calendar.getInstance uses the default time zone, so the packet carries local wall-clock
        // time.
        Calendar calendar=Calendar.getInstance();

        // ByteArrayOutputStream.write keeps the low 8 bits, so a year 25 past the base is written
        // as 25, and only offsets 0 to 255 survive intact.
        packet.write(calendar.get(Calendar.YEAR)-BASE_YEAR);
        // Calendar.MONTH is zero-based, so the +1 gives a 1 to 12 month; parseTimestamp subtracts
        // it again.
        packet.write(calendar.get(Calendar.MONTH)+1);
        packet.write(calendar.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY gives 0 to 23 rather than the 12-hour field.
        packet.write(calendar.get(Calendar.HOUR_OF_DAY));
        packet.write(calendar.get(Calendar.MINUTE));
        packet.write(calendar.get(Calendar.SECOND));
        return packet.toByteArray();
    }

    /**
     * 按dataType分发CMD_BT_ECASE指令
     */
    public static void ParseCmdBtEcase(BleData bleData) {
        // Routing depends on dataType alone; a value that matches no branch is dropped with no
        // reply and no log.
        BlePayload recvPayload=bleData.getBlePayload();

        if(recvPayload.getDataType()==64){
            //    通信协议包格式:
            //<文件类型>(1字节)- <TAG长度 L1>(4字节)- <TAG>(变长)- <内容ID长度 L2>(4字节)- <内容ID>(变长)-
            //<内容在所属tag下的序号>(4字节)- <包序号>(4字节)- <音频数据>(变长)
           ParsedContentTtsHeader paMessage = parseAudio(recvPayload.getDatas());

            // 处理解析后的消息
            if (paMessage != null) {
                // A null from parseAudio means the payload was short or malformed, and then
                // nothing is forwarded.
                FeedManager.getInstance().handleContentTtsReq(paMessage);
            }

        }else if(recvPayload.getDataType()==68){
            // Same layout as the 64 case but without the packet index field, so parseAudioA2dp is
            // used and splitIndex stays 0.
            ParsedContentTtsHeader paMessage =parseAudioA2dp(recvPayload.getDatas());

            // 处理解析后的消息
            if (paMessage != null) {
                FeedManager.getInstance().handleContentTtsA2dpReq(paMessage);
            }
        }
        else if(recvPayload.getDataType()==70){
            FeedManager.getInstance().handleContentTtsA2dpStopReq();
        }
        //读取RTC时间，回复当前时间
        else if(recvPayload.getDataType()==16){
            // The RTC read is answered at once with the current time, sent as type 75 on the
            // unencrypted send path.
            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, buildRtcPacket());
        }
        //设备配置：
        else if(recvPayload.getDataType()==18){
            try {
                BluetoothConfigManager.getInstance().parseDevConfig(recvPayload.getDatas());
            } catch (IOException e) {
                // An IOException from config parsing is rethrown unchecked, so it leaves this
                // dispatcher and reaches whoever delivered the BLE message.
                throw new RuntimeException(e);
            }
        }
        //文件传输指令:0x20 – 0x2f
        else if(recvPayload.getDataType()>=32 &&
                recvPayload.getDataType()<=47){
            // Both bounds are inclusive; the full BleData is passed rather than just the payload
            // bytes.
            FileBtDataManager.getInstance().handMsg(bleData);
        }
        //通用播报指令:0x30 – 0x3f
        else if(recvPayload.getDataType()>=48 &&
                recvPayload.getDataType()<=63){
            SobLog.d(TAG, "CMD_BT_ECASE--0x30--0x3f--通用播报指令,dataType = " + recvPayload.getDataType());
            TtsBtDataManager.getInstance().handMsg(bleData);
        }else if(recvPayload.getDataType()>=80 &&
                recvPayload.getDataType()<=111){

            SobLog.d(TAG, "CMD_BT_ECASE--0x50--0x6f--AIGC指令,dataType = " + recvPayload.getDataType());
            // 80 to 111 inclusive, matching the 0x50 to 0x6f range named in the log text.
            AsrToAigcBtDataManager.getInstance().handMsg(bleData);
        }
    }

    /**
     * Result of parseDownStart; both fields hold unsigned byte values from 0 to 255.
     */
    public static class ParsedDownStartHeader {
        public int status;
        public int fileType;
    }

    public static ParsedDownStartHeader parseDownStart(byte[] data) {
        // At least 3 bytes are needed, since status sits at index 2.
        if (data == null || data.length < 3) {
            SobLog.d(TAG, "数据长度不足");
            return null;
        }

        SobLog.d(TAG, "parseDownStart data length = " + data.length);
        // Logs one line per byte, so a long payload produces as many log lines.
        for (int i = 0; i < data.length; i++) {
            SobLog.d(TAG, "parseDownStart data[" + i + "] = " + data[i]);
        }

        ParsedDownStartHeader header = new ParsedDownStartHeader();

        // Byte 0 is not read; masking with 0xFF makes the byte unsigned, so 0xF0 becomes 240
        // rather than -16.
        header.fileType =data[1] & 0xFF;
        header.status = data[2] & 0xFF;

        return header;
    }

    /**
     * fileId is set only for types 16 and 32, and index only for type 8; otherwise they keep null
     * and 0.
     */
    public static class ParsedFileUpdateHeader {
        public int fileType;
        public String fileTypeName;
        public String fileId;
        public int index;
    }
    public static ParsedFileUpdateHeader parseFileUpdate(byte[] data) {
        // A payload of exactly 5 bytes passes this check but then fails at getInt(2), which needs
        // indices 2 to 5; that case returns null through the catch below.
        if (data == null || data.length < 5) {
            SobLog.d(TAG, "数据长度不足");
            return null;
        }
        ParsedFileUpdateHeader result = new ParsedFileUpdateHeader();
        // 设置字节序为小端
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        try {
            // 解析文件类型（第二个字节）
            result.fileType = buffer.get(1) & 0xFF;
            SobLog.d(TAG, "fileType = " + result.fileType);
            result.fileTypeName = FeedManager.getInstance().getTypeStringByInt(result.fileType);
            SobLog.d(TAG, "fileTypeName = " + result.fileTypeName);

            // 解析额外字节长度 L（第三至第六个字节）
            int additionalDataLength = buffer.getInt(2);
            SobLog.d(TAG, "additionalDataLength = " + additionalDataLength);
            //支持文件标签，版本号的解析
            switch(result.fileType)
            {
                case 16:
                case 32:
                    // 准备提取后续数据
                    if (additionalDataLength < 0 || additionalDataLength > data.length - 6) {
                        SobLog.d(TAG, "数据越界异常 additionalDataLength = " + additionalDataLength);
                        return null;
                    }
                    byte[] additionalData = new byte[additionalDataLength];
                    System.arraycopy(data, 6, additionalData, 0, additionalDataLength);

                    result.fileId = new String(additionalData, StandardCharsets.UTF_8);
                    SobLog.d(TAG, "result.tag = " + result.fileId);
                    break;

                case 8:
                    // For type 8 the length read above is ignored and index comes from bytes 6 to
                    // 9; data shorter than 10 bytes ends in the catch and returns null.
                    result.index = buffer.getInt(6);
                    SobLog.d(TAG, "result.index = " + result.index);
                    break;

                default:
                    // 无需额外处理其他文件类型
                    break;
            }

        } catch (IndexOutOfBoundsException e) {
            SobLog.d(TAG, "数据越界异常" + e);
            return null;
        }

        return result;
    }
    /**
     * Walks the header with a running offset and checks that each field fits before reading it. A
     * failed check throws IllegalArgumentException, which is caught so the caller gets null. With
     * L1 = 3 and L2 = 2, the tag is bytes 6 to 8, L2 is 9 to 12, the content id is 13 to 14, index
     * is 15 to 18 and splitIndex is 19 to 22. Bytes after that are not part of the result.
     */
    public static ParsedContentTtsHeader parseAudio(byte[] data) {
        int offset = 0;
        if (data == null || data.length < 17) { // 至少需要17字节的基本结构
            SobLog.d(TAG, "数据长度不足");
            return null;
        }
        ParsedContentTtsHeader result = new ParsedContentTtsHeader();
        try {
            // 1. 解析文件类型 (第2字节)
            if (offset + 2 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            // Byte 0 is skipped and the file type comes from index 1.
            result.fileType = data[offset + 1] & 0xFF;
            SobLog.d(TAG, "文件类型: " + result.fileType);

            // 2. 解析TAG ID
            offset += 2; // 移动到TAG长度字段起始位置
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            int L1 = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "TAG ID长度L1: " + L1);

            offset += 4;
            // A negative L1 passes this check, but then copyOfRange gets from greater than to and
            // throws IllegalArgumentException, so it also ends in null.
            if (offset + L1 > data.length)
                throw new IllegalArgumentException("TAG ID数据越界");
            result.tagId = new String(
                    Arrays.copyOfRange(data, offset, offset + L1),
                    StandardCharsets.UTF_8);
            SobLog.d(TAG, "TAG ID: " + result.tagId);

            // 3. 解析CONTENT ID
            offset += L1;
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            int L2 = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "CONTENT ID长度L2: " + L2);

            offset += 4;
            if (offset + L2 > data.length)
                throw new IllegalArgumentException("CONTENT ID数据越界");
            result.contentId = new String(
                    Arrays.copyOfRange(data, offset, offset + L2),
                    StandardCharsets.UTF_8);
            SobLog.d(TAG, "CONTENT ID: " + result.contentId);

            // 4. 解析内容序号
            offset += L2;
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            // In the worked example above, offset is 15 here, so index is read from bytes 15 to
            // 18.
            result.index = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "内容在所属tag下的序号: " + result.index);

            // 5. 解析包序号
            offset += 4;
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            result.splitIndex = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "包序号: " + result.splitIndex);

        } catch (IllegalArgumentException e) {
            SobLog.d(TAG, "协议解析错误: " + e.getMessage());
            return null;
        }
        return result;
    }
    /**
     * Shared result of parseAudio and parseAudioA2dp; only parseAudio fills splitIndex.
     */
    public static class ParsedContentTtsHeader {
        public int fileType;
        public String tagId;
        public String contentId;
        public int index;
        public int splitIndex;
    }
    /**
     * Same offset walk as parseAudio, but it stops after the content index, so the minimum is 13
     * bytes and splitIndex stays 0.
     */
    public static ParsedContentTtsHeader parseAudioA2dp(byte[] data) {
        int offset = 0;
        if (data == null || data.length < 13) { // 至少需要13字节的基本结构
            SobLog.d(TAG, "数据长度不足");
            return null;
        }
        ParsedContentTtsHeader result = new ParsedContentTtsHeader();
        try {
            // 1. 解析文件类型 (第2字节)
            if (offset + 2 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            result.fileType = data[offset + 1] & 0xFF;
            SobLog.d(TAG, "文件类型: " + result.fileType);

            // 2. 解析TAG ID
            offset += 2; // 移动到TAG长度字段起始位置
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            int L1 = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "TAG ID长度L1: " + L1);

            offset += 4;
            if (offset + L1 > data.length)
                throw new IllegalArgumentException("TAG ID数据越界");
            result.tagId = new String(
                    Arrays.copyOfRange(data, offset, offset + L1),
                    StandardCharsets.UTF_8);
            SobLog.d(TAG, "TAG ID: " + result.tagId);

            // 3. 解析CONTENT ID
            offset += L1;
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            int L2 = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "CONTENT ID长度L2: " + L2);

            offset += 4;
            if (offset + L2 > data.length)
                throw new IllegalArgumentException("CONTENT ID数据越界");
            result.contentId = new String(
                    Arrays.copyOfRange(data, offset, offset + L2),
                    StandardCharsets.UTF_8);
            SobLog.d(TAG, "CONTENT ID: " + result.contentId);

            // 4. 解析内容序号
            offset += L2;
            if (offset + 4 > data.length)
                throw new IllegalArgumentException("数据长度不足");
            result.index = byteArrayToIntLittleEndian(data, offset, 4);
            SobLog.d(TAG, "内容在所属tag下的序号: " + result.index);

        } catch (IllegalArgumentException e) {
            SobLog.d(TAG, "协议解析错误: " + e.getMessage());
            return null;
        }
        return result;
    }
    // 小端序字节数组转int
    private static int byteArrayToIntLittleEndian(byte[] data, int start, int length) {
        // Each byte is masked to 0 to 255 before shifting so negative bytes do not sign-extend
        // over higher ones. Bytes 01 02 with length 2 give 0x0201 = 513, and FF FF FF FF give -1.
        // There is no bounds check, so callers verify that start plus length fits first.
        int result = 0;
        for (int i = 0; i < length; i++) {
            result |= (data[start + i] & 0xFF) << (i * 8);
        }
        return result;
    }

    // 字节数组转16进制字符串（用于调试）
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a Byte prints two uppercase hex digits and shows negatives as their unsigned
            // value, so {0x0A, -1} becomes "0AFF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
    /**
     * int转换成小端序数据，结果顺序从左到右保存
     */
    public static  byte[] intToBytesLittleEndian(int value) {
        // This is the reverse of byteArrayToIntLittleEndian with length 4, so 513 becomes 01 02 00
        // 00; each cast keeps the low 8 bits of its shift.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value);        // 最低字节
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        bytes[3] = (byte) (value >> 24);  // 最高字节
        return bytes;
    }

    // 从offset起解析6字节时间（年-2000、月、日、时、分、秒）为毫秒时间戳
    private static long parseTimestamp(byte[] data, int offset) {
        // Reads six bytes from offset with no bounds check, so fewer than offset plus 6 bytes
        // throws ArrayIndexOutOfBoundsException. The month byte is reduced by 1 because Calendar
        // months are zero-based.
        Calendar calendar = Calendar.getInstance();
        calendar.set((data[offset] & 0xFF) + BASE_YEAR, (data[offset + 1] & 0xFF) - 1, data[offset + 2] & 0xFF,
                data[offset + 3] & 0xFF, data[offset + 4] & 0xFF, data[offset + 5] & 0xFF);
        // set(year through second) leaves the milliseconds from getInstance in place; clearing
        // them makes the same six bytes always give the same timestamp.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
