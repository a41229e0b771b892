/*
 * One decoded TLV entry: its type byte and copied value bytes.
 */
package com.pritezo.fitcloud.sdk.v2.features

class TlvItem(
    val type: Byte,
    val data: ByteArray
)
