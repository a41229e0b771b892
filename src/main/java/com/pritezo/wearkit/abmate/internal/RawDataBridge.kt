/*
 * Lets a caller set a callback for raw byte arrays, or pass null.
 */
package com.pritezo.wearkit.abmate.internal

internal interface RawDataBridge {
    fun setRawDataListener(listener: ((ByteArray) -> Unit)?)
}
