// Stand-in for RxAndroidBle3 (not served): which advertisements a scan keeps.
package com.polidea.rxandroidble3.scan;

public class ScanFilter {
    private final String deviceName;
    private final String deviceAddress;
    private final int manufacturerId;

    private ScanFilter(String deviceName, String deviceAddress, int manufacturerId) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.manufacturerId = manufacturerId;
    }

    public static ScanFilter empty() {
        return new Builder().build();
    }

    public boolean matches(ScanResult result) {
        if (deviceAddress != null && !deviceAddress.equals(result.getBleDevice().getMacAddress())) return false;
        if (deviceName != null && !deviceName.equals(result.getScanRecord().getDeviceName())) return false;
        return manufacturerId < 0 || result.getScanRecord().getManufacturerSpecificData(manufacturerId) != null;
    }

    public static class Builder {
        private String deviceName;
        private String deviceAddress;
        private int manufacturerId = -1;

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            return this;
        }

        public Builder setManufacturerData(int manufacturerId, byte[] manufacturerData) {
            // Ignores the data bytes, so any record with data under this id matches, while
            // RxAndroidBle also compares the bytes.
            this.manufacturerId = manufacturerId;
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(deviceName, deviceAddress, manufacturerId);
        }
    }
}
