/*
 * Packs the current wall-clock time and the default zone's offset into a protobuf payload and
 * wraps it in a protocol packet.
 */
package com.pritezo.wearkit.prototb.internal.builtin;

import com.pritezo.wearkit.base.operation.Priority;
import com.pritezo.wearkit.prototb.internal.PbTimeUtil;
import com.pritezo.wearkit.prototb.internal.operation.PacketOperation;
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket;

import java.util.TimeZone;

/**
 * 同步手机时间
 *
 * Sync phone time
 */
public final class SystemTimeOperation extends PacketOperation {

    @Override
    public ProtocolPacket buildPacket() {
        long ts = System.currentTimeMillis();
        // Passing the same timestamp makes the offset include any daylight saving in force at that
        // instant, in milliseconds; for example, 3600000 for a zone one hour ahead.
        int offset = TimeZone.getDefault().getOffset(ts);
        // The time is read once and reused, so the timestamp and offset describe the same instant.
        byte[] payload = PbTimeUtil.INSTANCE.buildTimeInfo(ts, offset).toByteArray();
        return new ProtocolPacket((byte) 3, (byte) 5, payload, 0, 0);
    }

    public SystemTimeOperation() {
        super(Priority.NORMAL, 1L, 5000L);
    }
}
