/*
 * Immutable value holding five integers reported for a device link: send packet size, buffer check
 * size, protocol version, rws status and supported formats. Equality compares all five fields, and
 * hashCode folds them in the same order with multiplier 31, so equal objects hash alike. The getX
 * accessors and componentN methods simply return fields; copy builds a new instance from five
 * explicit values, while copy$default lets a caller replace only chosen fields and keep the rest.
 */
package com.pritezo.fitcloud.sdk.internal.ability.rtk;

import com.pritezo.fitcloud.sdk.internal.ability.file.StringAppender;

public final class RtkDeviceInfo {
    public final int bufferCheckSize;
    public final int protocolVersion;
    public final int rwsStatus;
    public final int sendPacketSize;
    public final int supportFormats;

    /**
     * Argument order puts send packet size first, unlike the field declaration order, and matches
     * component1 through component5 and hashCode.
     */
    public RtkDeviceInfo(int sendPacketSize, int bufferCheckSize, int protocolVersion, int rwsStatus, int supportFormats) {
        this.sendPacketSize = sendPacketSize;
        this.bufferCheckSize = bufferCheckSize;
        this.protocolVersion = protocolVersion;
        this.rwsStatus = rwsStatus;
        this.supportFormats = supportFormats;
    }

    public final int getBufferSize() {
        return this.bufferCheckSize;
    }

    public final int getVersion() {
        return this.protocolVersion;
    }

    public final int getStatus() {
        return this.rwsStatus;
    }

    public final int getPacketSize() {
        return this.sendPacketSize;
    }

    public final int getFormats() {
        return this.supportFormats;
    }

    @Override
    public int hashCode() {
        // Example: with all five fields equal to 1 the result is ((((1*31+1)*31+1)*31+1)*31+1) =
        // 954305; larger values wrap silently on int overflow.
        int result = Integer.hashCode(this.sendPacketSize);
        return (31 * ((31 * ((31 * ((31 * result) + Integer.hashCode(this.bufferCheckSize))) + Integer.hashCode(this.protocolVersion))) + Integer.hashCode(this.rwsStatus))) + Integer.hashCode(this.supportFormats);
    }

    @Override
    public boolean equals(Object other) {
        // Identity shortcut avoids the field comparisons when both references are the same object.
        if (this == other) {
            return true;
        }
        // The instanceof test also returns false for null.
        if (!(other instanceof RtkDeviceInfo)) {
            return false;
        }
        RtkDeviceInfo otherInfo = (RtkDeviceInfo) other;
        if (this.sendPacketSize != otherInfo.sendPacketSize) {
            return false;
        }
        if (this.bufferCheckSize != otherInfo.bufferCheckSize) {
            return false;
        }
        if (this.protocolVersion != otherInfo.protocolVersion) {
            return false;
        }
        if (this.rwsStatus != otherInfo.rwsStatus) {
            return false;
        }
        if (this.supportFormats != otherInfo.supportFormats) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text such as "RtkDeviceInfo(sendPacketSize=1, bufferCheckSize=2,
        // protocolVersion=3, rwsStatus=4, supportFormats=5)".
        StringBuilder sb2 = sb.append("RtkDeviceInfo(sendPacketSize=").append(this.sendPacketSize).append(", bufferCheckSize=").append(this.bufferCheckSize).append(", protocolVersion=").append(this.protocolVersion).append(", rwsStatus=").append(this.rwsStatus).append(", supportFormats=");
        // StringAppender adds the last field value and the closing parenthesis, then returns the
        // finished string.
        return StringAppender.appendPair(sb2, this.supportFormats, ')');
    }

    public final int component1() {
        return this.sendPacketSize;
    }

    public final int component2() {
        return this.bufferCheckSize;
    }

    public final int component3() {
        return this.protocolVersion;
    }

    public final int component4() {
        return this.rwsStatus;
    }

    public final int component5() {
        return this.supportFormats;
    }

    /**
     * Reads none of this object's fields, so every value must be supplied by the caller.
     */
    public final RtkDeviceInfo copy(int sendPacketSize, int bufferSize, int version, int status, int formats) {
        return new RtkDeviceInfo(sendPacketSize, bufferSize, version, status, formats);
    }

    /**
     * Each mask bit keeps the existing field instead of the passed argument: 1 packet size, 2
     * buffer check size, 4 protocol version, 8 rws status, 16 formats. Example: mask 30 with
     * sendPacketSize 512 returns a copy where only the packet size becomes 512.
     */
    public static RtkDeviceInfo copy$default(RtkDeviceInfo rtkDeviceInfo, int sendPacketSize, int bufferSize, int version, int status, int formats, int mask, Object obj) {
        int sendPacketSize2;
        int bufferSize2;
        int version2;
        int status2;
        int formats2;
        if ((mask & 1) != 0) {
            sendPacketSize2 = rtkDeviceInfo.sendPacketSize;
        } else {
            sendPacketSize2 = sendPacketSize;
        }
        if ((mask & 2) != 0) {
            bufferSize2 = rtkDeviceInfo.bufferCheckSize;
        } else {
            bufferSize2 = bufferSize;
        }
        if ((mask & 4) != 0) {
            version2 = rtkDeviceInfo.protocolVersion;
        } else {
            version2 = version;
        }
        if ((mask & 8) != 0) {
            status2 = rtkDeviceInfo.rwsStatus;
        } else {
            status2 = status;
        }
        if ((mask & 16) != 0) {
            formats2 = rtkDeviceInfo.supportFormats;
        } else {
            formats2 = formats;
        }
        // Always returns a new instance; the source object is left unchanged.
        return rtkDeviceInfo.copy(sendPacketSize2, bufferSize2, version2, status2, formats2);
    }
}
