// Stand-in for RxAndroidBle3 (not served), no part of that library: the GATT callback handed to
// custom operations. The stand-in's links have no GATT client, so it carries nothing.
package com.polidea.rxandroidble3.internal.connection;

public class RxBleGattCallback {
}
