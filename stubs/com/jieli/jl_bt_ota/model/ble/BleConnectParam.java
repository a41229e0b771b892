// Stand-in for JieLi's OTA library (vendor AAR, not served): BLE connection parameters, which this
// stand-in keeps and does not use, the connection being the app's.
package com.jieli.jl_bt_ota.model.ble;

public class BleConnectParam {
}
