/*
 * Maps the base scanner's ScanResult to the public WKScanResult for Rx streams, copying the
 * device, name, RSSI and both project numbers unchanged.
 */
package com.pritezo.wearkit.prototb.internal

import com.pritezo.wearkit.apis.model.core.WKScanResult
import com.pritezo.wearkit.base.scanner.ScanResult

import io.reactivex.rxjava3.functions.Function

internal object ScanResultConverter : Function<ScanResult, WKScanResult> {
    override fun apply(t: ScanResult): WKScanResult {
        return WKScanResult(
            t.bleDevice.bluetoothDevice,
            t.name,
            t.rssi,
            t.projectNum,
            t.subProjectNum,
        )
    }
}
