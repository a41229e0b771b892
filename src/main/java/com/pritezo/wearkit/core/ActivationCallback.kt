package com.pritezo.wearkit.core

import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import io.reactivex.rxjava3.core.Observable

/**
 * The scanner of the proxy kit: a scan goes to the scanner of the kit of the asked device type,
 * a QR code to each kit's scanner until one knows it.
 */
internal class ActivationCallback(private val kitManager: ProxyWearKit) : WKScanner {

    override fun qrcode(content: String): WKQrCodeResult? {
        for (kit in kitManager.kits) {
            val result = kit.scanner.qrcode(content)
            if (result != null) return result
        }
        return null
    }

    override fun scan(type: WKDeviceType, durationSeconds: Int, keepAlive: Boolean, ignoreFilter: Boolean): Observable<WKScanResult> {
        return kitManager.getKit(type).scanner.scan(type, durationSeconds, keepAlive, ignoreFilter)
    }
}
