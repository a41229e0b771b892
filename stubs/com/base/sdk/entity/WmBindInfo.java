// Stand-in for the glasses/watch vendor SDK's bind request (com.base.sdk.entity.WmBindInfo), not
// served: plain data that app.constants.CommandBuilder.buildBindPackage writes.
package com.base.sdk.entity;

public class WmBindInfo {
    private final String userId;
    private String randomCode;
    private final String address;
    private final BindType bindType;
    private final String deviceName;
    private final WmDeviceModel model;

    public WmBindInfo(String userId, String randomCode, String address, BindType bindType,
                      String deviceName, WmDeviceModel model) {
        this.userId = userId;
        this.randomCode = randomCode;
        this.address = address;
        this.bindType = bindType;
        this.deviceName = deviceName;
        this.model = model;
    }

    public String getUserId() { return userId; }
    public String getRandomCode() { return randomCode; }
    public void setRandomCode(String randomCode) { this.randomCode = randomCode; }
    public String getAddress() { return address; }
    public BindType getBindType() { return bindType; }
    public String getDeviceName() { return deviceName; }
    public WmDeviceModel getModel() { return model; }
}
