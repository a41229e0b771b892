// Stand-in for RxAndroidBle3 (not served): the content of one advertisement.
package com.polidea.rxandroidble3.scan;

import android.util.SparseArray;

/**
 * Holds only the name and manufacturer data of a real record.
 */
public class ScanRecord {
    private final String deviceName;
    private final SparseArray<byte[]> manufacturerSpecificData;

    public ScanRecord(String deviceName, SparseArray<byte[]> manufacturerSpecificData) {
        this.deviceName = deviceName;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData == null ? null : manufacturerSpecificData.get(manufacturerId);
    }
}
