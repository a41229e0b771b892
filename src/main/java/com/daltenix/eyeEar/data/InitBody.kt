package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.types.FunctionType
import com.google.gson.annotations.SerializedName

data class InitBody(
    @JvmField
    val mac: String,
    @JvmField
    @SerializedName("channle")
    val channel: String,
    @JvmField
    val type: String = FunctionType.AI_EAR.type,
    @JvmField
    val language: String? = null,
    @JvmField
    val blueName: String? = null,
    @JvmField
    val chipType: String? = null,
    @JvmField
    val productCode: String? = null,
    @JvmField
    val appPackage: String? = null,
    private val version: Int = 2
) {
    /** The form the AI kit uses: the device address, the app key (channel), the function type and the app's package. */
    constructor(macAddress: String, appKey: String, functionType: String, appId: String?) :
        this(mac = macAddress, channel = appKey, type = functionType, appPackage = appId)

    // Copies without touching the private version field.
    fun copy(
        mac: String = this.mac,
        channel: String = this.channel,
        type: String = this.type,
        language: String? = this.language,
        blueName: String? = this.blueName,
        chipType: String? = this.chipType,
        productCode: String? = this.productCode,
        appPackage: String? = this.appPackage,
    ): InitBody = InitBody(mac, channel, type, language, blueName, chipType, productCode, appPackage, version)
}
