package com.pritezo.wearkit.apis.model.core

/**
 * A device named by a QR code: its kit, address and name, and the bind code and model if the code
 * carries them.
 */
data class WKQrCodeResult(
    val type: WKDeviceType,
    val address: String,
    val name: String,
    val code: String?,
    val model: String?,
)
