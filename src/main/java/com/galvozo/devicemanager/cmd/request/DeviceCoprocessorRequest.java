/*
 * Builds the query with command byte 0xE0 and an empty payload. The REP_ constants list the reply
 * codes that name which camera hardware is attached, from 0x00 for none to 0x05 for a USB UVC
 * camera.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class DeviceCoprocessorRequest extends Request {
    /** 未接摄像头 */
    public static final byte REP_NO_CAMERA = 0x00;
    /** QZ+V821 芯片 */
    public static final byte REP_QZ_V821   = 0x01;
    /** TX+W81x 芯片 */
    public static final byte REP_TX_W81X   = 0x02;
    /** RealTek 摄像头 */
    public static final byte REP_REALTEK   = 0x03;
    /** BlueX 摄像头 */
    public static final byte REP_BLUEX     = 0x04;
    /** USB UVC 摄像头 */
    public static final byte REP_USB_UVC   = 0x05;
    public DeviceCoprocessorRequest() {
        super((byte) 0xE0);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
