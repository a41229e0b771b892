// Stand-in for the QQ Music OpenAPI demo's OpenIDHelper (part of the vendor SDK that can't be had).
// It signs and decrypts with the app's own RSA private key (PKCS#8, base64); checking the QQ Music
// app's signature needs QQ Music's public key, which can't be had, so that check always refuses.
package com.daltenix.eyeEar.helpers.qmusic

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import org.json.JSONObject

class OpenIDHelper(privateKey: String) {
    private val key: PrivateKey? = try {
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)))
    } catch (e: Exception) {
        null
    }

    /** {"nonce","callbackUrl","sign"} signed with the private key, base64; null without a usable key. */
    fun getEncryptString(nonce: String, callbackUrl: String): String? {
        val privateKey = key ?: return null
        val sign = Signature.getInstance("SHA1withRSA").run {
            initSign(privateKey)
            update(nonce.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        val json = JSONObject().put("nonce", nonce).put("callbackUrl", callbackUrl).put("sign", sign)
        return Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
    }

    /** Decrypts a base64 RSA block with the private key; null when it can't. */
    fun decryptQQMEncryptString(encrypted: String): String? {
        val privateKey = key ?: return null
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)))
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        fun checkQMSign(sign: String, nonce: String): Boolean = false
    }
}
