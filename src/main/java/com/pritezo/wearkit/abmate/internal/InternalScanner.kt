/*
 * Adapts a BaseScanner, built with the AbMate filter and log tag prefix, to WKScanner for the
 * AB_MATE device type. Scans are passed on unchanged and each raw result is mapped to a
 * WKScanResult, while QR codes are never recognized.
 */
package com.pritezo.wearkit.abmate.internal

import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.scanner.BaseScanner
import io.reactivex.rxjava3.core.Observable

/**
 * Finds AbMate devices by the company IDs of [InternalScannerFilter]. They are not bound by QR
 * code, so no code names one.
 */
internal class InternalScanner(
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    bluetoothHelper: BluetoothHelper,
) : WKScanner {

    private val scanner = BaseScanner.Builder(rxBleClient, processLifecycleObserver, bluetoothHelper)
        .setTagPrefix("AbMate#")
        .setBaseFilter(InternalScannerFilter())
        .build()

    /**
     * Always returns null, because these devices are not matched from a QR code.
     */
    override fun qrcode(content: String): WKQrCodeResult? = null

    override fun scan(type: WKDeviceType, durationSeconds: Int, keepAlive: Boolean, ignoreFilter: Boolean): Observable<WKScanResult> {
        // Any other device type fails with IllegalArgumentException before a scan starts.
        require(type == WKDeviceType.AB_MATE) { "WKAbMateKit not match $type" }
        return scanner.scan(durationSeconds, keepAlive, ignoreFilter).map {
            // Only the Bluetooth device, name, signal strength and project numbers are carried
            // over.
            WKScanResult(it.bleDevice.bluetoothDevice, it.name, it.rssi, it.projectNum, it.subProjectNum)
        }
    }
}
