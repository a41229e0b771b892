package com.pritezo.wearkit.apis

import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import io.reactivex.rxjava3.core.Observable

/**
 * Finds the devices of a kit.
 */
interface WKScanner {

    /** The device that the content of a QR code names, or null when it names none of this kit. */
    fun qrcode(content: String): WKQrCodeResult?

    /**
     * Scans for devices of [type] for [durationSeconds].
     * @param keepAlive report a device again each time it is seen.
     * @param ignoreFilter report devices of any maker.
     */
    fun scan(type: WKDeviceType, durationSeconds: Int, keepAlive: Boolean, ignoreFilter: Boolean): Observable<WKScanResult>
}
