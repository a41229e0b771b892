package com.pellanex.sdk.common.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the vendor SDK's AES/CBC helper (PKCS#5 padding). */
public final class AesCbcTools {
    public static byte[] encodeByCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decodeByCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}
