/*
 * Turns a token payload into Gson JSON, AES-encrypts its UTF-8 bytes and returns the ciphertext as
 * standard Base64 text.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.ImageDeviceTokenPayload
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AesPayloadEncryptor {
    fun encrypt(payload: ImageDeviceTokenPayload, aesKey: String, gson: Gson): String {
        val keyBytes = aesKey.toByteArray(StandardCharsets.UTF_8)
        // The key's UTF-8 byte count, not its character count, selects AES-128, -192 or -256, so a
        // 16-character ASCII key passes while 16 multi-byte characters fail.
        require(keyBytes.size in setOf(16, 24, 32)) {
            "图片生成 AES 密钥长度必须为 16、24 或 32 字节"
        }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(gson.toJson(payload).toByteArray(StandardCharsets.UTF_8)))
    }
}
