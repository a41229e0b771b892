package com.pritezo.wearkit.base.scanner

import com.polidea.rxandroidble3.RxBleDevice

/**
 * A device seen by a [BaseScanner]: its name (as the kit's name converter gives it), signal, and
 * the project numbers from its manufacturer data.
 */
data class ScanResult(
    val bleDevice: RxBleDevice,
    val name: String,
    val rssi: Int,
    val companyId: Int,
    val projectNum: String,
    val subProjectNum: Int,
)
