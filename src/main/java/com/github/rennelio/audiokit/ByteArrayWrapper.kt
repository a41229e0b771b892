/*
 * Pairs a byte array with a volatile idle flag for pooling.
 */
package com.github.rennelio.audiokit

class ByteArrayWrapper(val obj: ByteArray) {
    @Volatile
    var isIdle: Boolean = true
}
