/*
 * Holds the fields of one item record as an immutable value. toString is overridden so the
 * reserved byte array prints its contents instead of an array reference.
 */
package com.pritezo.fitcloud.sdk.v2.ota

data class OtaItemHeader(
    val itemLen: Int,
    val fileType: Int,
    val packType: String,
    val index: Int,
    val offset: Int,
    val size: Int,
    val storageAddr: Int,
    val version: Int,
    val nameLen: Int,
    val reserved: ByteArray = byteArrayOf(0x00,0x00,0x00,0x00,0x00),
    val name: String
) {
    override fun toString(): String =
        "OTAItemHeader(itemLen=$itemLen, fileType=$fileType, packType=$packType, index=$index, offset=$offset, size=$size, storageAddr=$storageAddr, version=$version, nameLen=$nameLen, reserved=${reserved.contentToString()}, name=$name)"
}
