/*
 * Decodes a camera OTA state reply: exactly two payload bytes become a CameraOtaStateMode, and any
 * other length gives null.
 */
package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.CameraOtaStateMode;

public class CameraOtaStatePayloadHandler extends PayloadHandler<CameraOtaStateMode> {
    public CameraOtaStatePayloadHandler(byte[] payload) {
        super(payload);
    }

    @Override
    public CameraOtaStateMode call() throws Exception {
        byte[] payload=getPayload();
        if(payload.length==2){
           // Masking with 0xFF reads byte 0x80 as 128, not -128.
           return new CameraOtaStateMode(payload[0]&0xFF,payload[1]&0xFF);
        }else{
            return null;
        }
    }
}
