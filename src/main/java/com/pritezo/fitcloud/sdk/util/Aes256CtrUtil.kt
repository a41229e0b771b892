package com.pritezo.fitcloud.sdk.util

import java.security.MessageDigest

/**
 * The AES-256-CTR key of the link: the SHA-256 of the user id and the device address, with the
 * first 16 bytes of the SHA-256 of the address as IV. Set when a connection is asked for and
 * cleared when the connector is closed.
 */
object Aes256CtrUtil {

    @Volatile
    private var key: ByteArray? = null

    @Volatile
    private var iv: ByteArray? = null

    fun setEncryptedKeyAndIv(userId: String, address: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        key = digest.digest((userId + address.uppercase()).toByteArray(Charsets.UTF_8))
        iv = MessageDigest.getInstance("SHA-256").digest(address.uppercase().toByteArray(Charsets.UTF_8)).copyOf(16)
    }

    fun clear() {
        key = null
        iv = null
    }
}
